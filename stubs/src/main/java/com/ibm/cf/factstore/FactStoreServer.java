// Stand-in for the fact store's REST service: fact XML by type and id, network
// search and type tables, computed from the small data set in facts.xml and types.xml beside this class.
package com.ibm.cf.factstore;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves, under /CounterFraud_SVC/jaxrs/ on 127.0.0.1: GET fact/{type}/{id}/{systemId}, GET fact/case/{id},
 * POST fact/networksearch and GET types?detail=all. Every request needs a Basic Authorization header.
 */
public final class FactStoreServer {

    public static final String BASE = "/CounterFraud_SVC/jaxrs/";
    private static final List<String> SUBTYPES = Arrays.asList("ContactPoint", "Identification");

    /** A fact of the data set, or a sub-type element inside one (parent set). */
    private static final class Fact {
        final Element element;
        final Fact parent;

        Fact(Element element, Fact parent) {
            this.element = element;
            this.parent = parent;
        }

        String type() {
            return element.getTagName();
        }

        String id() {
            return child(element, "Id");
        }

        String systemId() {
            String s = child(element, "systemId");
            return s == null ? "-1" : s;
        }

        /** The type the store reports: a party as Individual or Organization. */
        String reportedType() {
            return "Party".equals(type()) ? ("true".equals(child(element, "IsIndividual")) ? "Individual" : "Organization")
                    : type();
        }
    }

    /** A request the store refuses, answered with an error level and message. */
    private static final class SearchError extends Exception {
        private static final long serialVersionUID = 1L;

        SearchError(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final List<Fact> facts = new ArrayList<Fact>();
    private final Document types;

    private FactStoreServer(int port) throws Exception {
        Document data = load("facts.xml");
        for (Node n = data.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Fact fact = new Fact((Element) n, null);
                facts.add(fact);
                for (String subType : SUBTYPES) {
                    NodeList subs = fact.element.getElementsByTagName(subType);
                    for (int i = 0; i < subs.getLength(); i++) {
                        facts.add(new Fact((Element) subs.item(i), fact));
                    }
                }
            }
        }
        types = load("types.xml");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** Starts the store on 127.0.0.1 at the given port (0: any free port). */
    public static FactStoreServer start(int port) throws Exception {
        return new FactStoreServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the Basic scheme prefix is checked here: the user and password are never
            // decoded or verified, unlike a real authenticating service, so any Basic header is
            // let through.
            if (auth == null || !auth.startsWith("Basic ")) {
                send(exchange, 401, "text/plain", "Authorization required");
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && path.length == 2 && "fact".equals(path[0]) && "networksearch".equals(path[1])) {
                send(exchange, 200, "application/json", networkSearch(readBody(exchange)));
            } else if ("GET".equals(method) && path.length == 1 && "types".equals(path[0])) {
                send(exchange, 200, "application/json", typeTables());
            } else if ("GET".equals(method) && "fact".equals(path[0]) && (path.length == 4
                    || path.length == 3 && "case".equals(path[1]))) {
                Fact fact = find(path[1], path[2], path.length == 4 ? path[3] : null);
                if (fact == null) {
                    send(exchange, 404, "text/plain", "No such fact");
                } else {
                    send(exchange, 200, "application/xml", serialize(fact.element));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** A root fact by URL type (party, account, case, physical_object, address, ...), id and system id. */
    private Fact find(String urlType, String id, String systemId) {
        String type = "address".equals(urlType) ? "StreetAddress" : urlType.replace("_", "");
        for (Fact fact : facts) {
            if (fact.parent == null && fact.type().equalsIgnoreCase(type) && fact.id().equalsIgnoreCase(id)
                    && (systemId == null || systemId.equals(fact.systemId()))) {
                return fact;
            }
        }
        return null;
    }

    /** Entity nodes give their matches; each link node gives the linked pairs of its two nodes' matches. */
    private String networkSearch(String body) throws IOException {
        JSONObject result = new JSONObject();
        JSONArray rows = new JSONArray();
        try {
            JSONArray nodes = (JSONArray) JSONObject.parse(body).get("networksearch");
            List<Object> linkedNodeIds = new ArrayList<Object>();
            for (Object o : nodes) {
                JSONObject node = (JSONObject) o;
                if ("Link".equals(node.get("type"))) {
                    linkedNodeIds.add(node.get("sourceid"));
                    linkedNodeIds.add(node.get("targetid"));
                }
            }
            for (Object o : nodes) {
                JSONObject node = (JSONObject) o;
                if ("Link".equals(node.get("type"))) {
                    for (Fact source : matches(node(nodes, node.get("sourceid")))) {
                        for (Fact target : matches(node(nodes, node.get("targetid")))) {
                            if (linked(source, target)) {
                                rows.add(row(source, target));
                            }
                        }
                    }
                } else if (!linkedNodeIds.contains(node.get("id"))) {
                    for (Fact fact : matches(node)) {
                        rows.add(row(fact, null));
                    }
                }
            }
            result.put("level", "");
            result.put("message", "");
        } catch (SearchError e) {
            rows.clear();
            result.put("level", "ERROR");
            result.put("message", e.getMessage());
        }
        result.put("networksearchresults", rows);
        return result.toString();
    }

    private static JSONObject node(JSONArray nodes, Object id) throws SearchError {
        for (Object o : nodes) {
            if (((JSONObject) o).get("id").equals(id)) {
                return (JSONObject) o;
            }
        }
        throw new SearchError("No node with id [" + id + "]");
    }

    private List<Fact> matches(JSONObject node) throws SearchError {
        String type = (String) node.get("type");
        String text = (String) node.get("globalsearch");
        Pattern pattern = text == null ? null : Pattern.compile(glob(text), Pattern.CASE_INSENSITIVE);
        JSONArray filters = (JSONArray) node.get("propertysearch");
        JSONObject count = (JSONObject) node.get("count");
        List<Fact> result = new ArrayList<Fact>();
        for (Fact fact : facts) {
            boolean typeMatches = "Any".equals(type) ? fact.parent == null
                    : fact.reportedType().equals(type) || fact.type().equals(type);
            if (typeMatches && (pattern == null || anyText(fact.element, pattern, null))
                    && (filters == null || allFilters(fact, filters)) && (count == null || counts(fact, count))) {
                result.add(fact);
            }
        }
        return result;
    }

    private static boolean allFilters(Fact fact, JSONArray filters) throws SearchError {
        for (Object o : filters) {
            JSONObject filter = (JSONObject) o;
            String style = (String) filter.get("style");
            StringBuilder values = new StringBuilder();
            for (Object value : (JSONArray) filter.get("values")) {
                String quoted = Pattern.quote(String.valueOf(value));
                values.append(values.length() == 0 ? "" : "|").append(quoted);
            }
            String regex;
            if ("EQUAL_TO".equals(style)) {
                regex = "^(?:" + values + ")$";
            } else if ("CONTAINS".equals(style)) {
                regex = values.toString();
            } else {
                throw new SearchError("Unsupported property search style [" + style + "]");
            }
            String name = (String) filter.get("name");
            if (name == null || !anyText(fact.element, Pattern.compile(regex, Pattern.CASE_INSENSITIVE), name)) {
                return false;
            }
        }
        return true;
    }

    /** The count condition holds for the number of facts this fact is linked to. */
    private boolean counts(Fact fact, JSONObject count) throws SearchError {
        int links = 0;
        for (Fact other : facts) {
            if (linked(fact, other)) {
                links++;
            }
        }
        JSONArray values = (JSONArray) count.get("values");
        long first = ((Number) values.get(0)).longValue();
        String style = (String) count.get("style");
        if ("AT_LEAST".equals(style)) {
            return links >= first;
        } else if ("AT_MOST".equals(style)) {
            return links <= first;
        } else if ("BETWEEN".equals(style)) {
            return links >= first && links <= ((Number) values.get(1)).longValue();
        }
        throw new SearchError("Unsupported count style [" + style + "]");
    }

    /** A fact and its sub-type, or two facts one of which names the other in a {Type}Id element. */
    private static boolean linked(Fact a, Fact b) {
        return a != b && (b.parent == a || a.parent == b || refers(a, b) || refers(b, a));
    }

    private static boolean refers(Fact from, Fact to) {
        NodeList refs = from.element.getElementsByTagName(to.type() + "Id");
        for (int i = 0; i < refs.getLength(); i++) {
            String systemId = child((Element) refs.item(i).getParentNode(), "systemId");
            if (refs.item(i).getTextContent().equals(to.id()) && (systemId == null || systemId.equals(to.systemId()))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject row(Fact source, Fact target) {
        JSONObject row = new JSONObject();
        row.put("sourceid", source.id());
        row.put("sourcesystemid", source.systemId());
        row.put("sourcetype", source.reportedType());
        row.put("targetid", target == null ? "N/A" : target.id());
        if (target != null) {
            row.put("targetsystemid", target.systemId());
            row.put("targettype", target.reportedType());
        }
        return row;
    }

    /** [{"name":table,"details":[{"id","name","description","stereotype"}...]}...] */
    private String typeTables() {
        JSONArray tables = new JSONArray();
        NodeList tableList = types.getElementsByTagName("TypeTable");
        for (int i = 0; i < tableList.getLength(); i++) {
            Element table = (Element) tableList.item(i);
            JSONArray details = new JSONArray();
            NodeList typeList = table.getElementsByTagName("Type");
            for (int j = 0; j < typeList.getLength(); j++) {
                Element type = (Element) typeList.item(j);
                JSONObject detail = new JSONObject();
                for (String attribute : new String[] {"id", "name", "description", "stereotype"}) {
                    detail.put(attribute, type.getAttribute(attribute));
                }
                details.add(detail);
            }
            JSONObject json = new JSONObject();
            json.put("name", table.getAttribute("name"));
            json.put("details", details);
            tables.add(json);
        }
        return tables.toString();
    }

    /** Whether the text of a leaf element below root (named name, or any when null) matches. */
    private static boolean anyText(Element root, Pattern pattern, String name) {
        NodeList all = root.getElementsByTagName(name == null ? "*" : name);
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getElementsByTagName("*").getLength() == 0 && pattern.matcher(e.getTextContent()).find()) {
                return true;
            }
        }
        return false;
    }

    /** Search text with * wildcards as a regular expression found anywhere in a text. */
    private static String glob(String text) {
        StringBuilder regex = new StringBuilder();
        for (String part : text.split("\\*", -1)) {
            regex.append(regex.length() == 0 ? "" : ".*").append(part.isEmpty() ? "" : Pattern.quote(part));
        }
        return regex.toString();
    }

    private static String child(Element element, String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static Document load(String name) throws Exception {
        try (InputStream in = FactStoreServer.class.getResourceAsStream(name)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            stripBlanks(doc.getDocumentElement());
            return doc;
        }
    }

    private static void stripBlanks(Node node) {
        Node n = node.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()
                    || n.getNodeType() == Node.COMMENT_NODE) {
                node.removeChild(n);
            } else {
                stripBlanks(n);
            }
            n = next;
        }
    }

    private static String serialize(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
