/*
 * Merges, splits and queries DOM documents of query results. parseXMLDocuments folds a list of
 * documents into one QueryResult document and serializes it through XmlTransformer. stitchXMLs and
 * stitchFactXMLs merge two documents: the first by matching top-level element names, the second by
 * filing a document's root under a plural container found or made by getContainerNode. getKey and
 * buildLinkDocument build composite keys of the form type_id_systemId, prefixed with another key
 * and "+" for names in Constants.SUBTYPES, and extractSubType copies one matching element with its
 * key into a new document. All methods are static and share only the logger and the constants.
 */
package com.ibm.cf.daod.util;

import com.ibm.cf.daod.core.Constants;
import com.ibm.cf.daod.transform.XmlTransformer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XML {

	public static final String COPYRIGHT = "\n\n"
		+ "Licensed Materials - Property of Example Corp\n\n"
		+ "PID 5725-P56\n\n"
		+ "(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with\n"
		+ "Example Corp.\n\n";

	/**
	 * Every method logs entry and exit at trace level behind isTraceEnabled, so the message
	 * strings are only built when tracing is on.
	 */
	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
	/**
	 * Fully qualified class name, used as the prefix of every log message.
	 */
	private static String CLASS = XML.class.getName();

	/**
	 * Root element name for documents built by parseXMLDocuments, and by stitchFactXMLs when it
	 * has no first document.
	 */
	private static final String ITEM_ROOT = "QueryResult";

	private XML() {
		// private constructor
	}

	/**
	 * Merges in list order: each root child whose name occurs nowhere yet in the output is
	 * deep-imported under the QueryResult root; otherwise its children are appended to the first
	 * element of that name. Example: two documents whose roots each hold a Party element give one
	 * Party holding the children of both. An empty list yields a bare QueryResult root. Any
	 * exception is rethrown as a RuntimeException.
	 */
	public static String parseXMLDocuments(List<Document> docList) {
		final String METHOD = "parseXMLDocuments";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document outputDoc = db.newDocument();

			Element root = outputDoc.createElement(ITEM_ROOT);
			outputDoc.appendChild(root);
			for (Document document : docList) {
				// Child nodes include text and whitespace nodes; a name such as "#text" matches no
				// element tag, so these nodes are imported directly under the root.
				NodeList nList = document.getDocumentElement().getChildNodes();
				for (int i = 0; i < nList.getLength(); i++) {
					Node nNode = nList.item(i);
					// The lookup spans the whole output document, not just the root's children, so
					// a nested element of the same name also counts as a match.
					ArrayList<Element> nodeList = XML.getNodesByName(outputDoc,
							nNode.getNodeName());
					if (nodeList.size() == 0) {
						Node node = outputDoc.importNode(nNode, true);
						root.appendChild(node);
					} else if (nodeList.size() != 0) {
						NodeList list = nNode.getChildNodes();
						for (int j = 0; j < list.getLength(); j++) {
							Node node = list.item(j);
							Node n = outputDoc.importNode(node, true);
							nodeList.get(0).appendChild(n);
						}
					}
				}
			}

			// Merges the adjacent text nodes left by appending children from several sources
			// before serializing.
			outputDoc.normalize();
			if (logger.isTraceEnabled()) {
				logger.trace(CLASS + "." + METHOD + " exit()");
			}
			return XmlTransformer.transformSourceXmlDoc(outputDoc);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Merges nextDoc into firstDoc in place and returns firstDoc. If nextDoc's root has no element
	 * children, firstDoc comes back untouched; if firstDoc's root has none, nextDoc itself is
	 * returned. For matching names, the next element's children, text included, are deep-imported
	 * into the existing element. Unmatched elements are imported whole under firstDoc's root.
	 */
	public static Document stitchXMLs(Document firstDoc, Document nextDoc) {
		final String METHOD = "stitchXMLs";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}

		// The map iterates in hash order, so new types are appended to firstDoc in no fixed order.
		Map<String, Element> nextNodes = allNodesOfDoc(nextDoc);
		if (logger.isDebugEnabled()) {
			logger.debug(CLASS + "." + METHOD + " New nodes to add ["
					+ nextNodes + "]");
		}
		if (nextNodes.isEmpty()) {
			return firstDoc;
		}

		Map<String, Element> existingNodes = allNodesOfDoc(firstDoc);
		if (logger.isDebugEnabled()) {
			logger.debug(CLASS + "." + METHOD + " Existing nodes ["
					+ existingNodes + "]");
		}
		if (existingNodes.isEmpty()) {
			return nextDoc;
		}

		for (String nodeName : nextNodes.keySet()) {
			Element nextNode = nextNodes.get(nodeName);
			if (existingNodes.get(nodeName) != null) {
				// Need to append second nodes child nodes to first nodes
				NodeList childList = nextNode.getChildNodes();
				for (int i = 0; i < childList.getLength(); i++) {
					Node childNode = childList.item(i);
					Node importedChild = firstDoc.importNode(childNode, true);
					// Names starting with "#" belong to text, comment and similar nodes; these are
					// still appended, only not logged.
					if (!childNode.getNodeName().startsWith("#")
							&& logger.isDebugEnabled()) {
						logger.debug(CLASS + "." + METHOD
								+ " Stitching child types [" + nodeName + "]["
								+ childNode.getNodeName() + "] to ["
								+ existingNodes.get(nodeName).getNodeName()
								+ "]");
					}
					existingNodes.get(nodeName).appendChild(importedChild);
				}
			} else {
				// Add node to first doc
				if (logger.isDebugEnabled()) {
					logger.debug(CLASS + "." + METHOD
							+ " Stitching new type [" + nodeName + "]");
				}
				Node importedNode = firstDoc.importNode(nextNode, true);
				firstDoc.getDocumentElement().appendChild(importedNode);
			}
		}
		// The exit trace serializes the whole merged document, so this costs work only when
		// tracing is on.
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS
					+ "."
					+ METHOD
					+ " exit("
					+ XmlTransformer.transformSourceXmlDoc(firstDoc) + ")");
		}
		return firstDoc;

	}

	/**
	 * Gathers documents one per call. A null firstDoc starts a new document with a QueryResult
	 * root, and later calls pass that result back in. nextDoc's root is filed under the root child
	 * named after it plus "s", e.g. a Party root goes into Partys, which is created on first use.
	 * A null nextDoc leaves the result as it is, so (null, null) gives an empty QueryResult
	 * document.
	 */
	public static Document stitchFactXMLs(Document firstDoc, Document nextDoc) {
		final String METHOD = "stitchFactXMLs";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}

		try {
			Document result = null;
			if (firstDoc == null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				result = db.newDocument();
				Element rootElement = result.createElement(ITEM_ROOT);
				result.appendChild(rootElement);
			} else {
				result = firstDoc;
			}
			if (nextDoc != null) {
				// The imported copy keeps the original's name, so getContainerNode derives the
				// same container name from it.
				Node node = result.importNode(nextDoc.getDocumentElement(),
						true);
				XML.getContainerNode(result, node).appendChild(node);
			}
			if (logger.isTraceEnabled()) {
				logger.trace(CLASS
						+ "."
						+ METHOD
						+ " exit("
						+ XmlTransformer.transformSourceXmlDoc(result) + ")");
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses the string into a DOM with a default factory, except for the features switched off
	 * below. Any failure, such as a parse error or a null string, is rethrown as a
	 * RuntimeException. The exit trace is written before parsing, so it appears even when parsing
	 * fails.
	 */
	public static Document convertXMLStringToDoc(String xml) {
		final String METHOD = "convertXMLStringToDoc";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry(" + xml + ")");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities or DTDs from the parsed input
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (logger.isTraceEnabled()) {
				logger.trace(CLASS + "." + METHOD + " exit()");
			}
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps the name of each element child of the root to that element, skipping text and other
	 * nodes. Duplicate names keep the last element. An empty root gives an empty map, which
	 * stitchXMLs reads as "nothing to merge".
	 */
	private static Map<String, Element> allNodesOfDoc(Document doc) {
		final String METHOD = "allNodesOfDoc";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		Map<String, Element> result = new HashMap<String, Element>();
		Node topNode = doc.getDocumentElement();
		NodeList nodeList = topNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.put(nodeList.item(i).getNodeName(),
						(Element) nodeList.item(i));
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
		return result;
	}

	/**
	 * Returns, in document order, every element with this tag at any depth. The node-type check
	 * lets each item be cast to Element.
	 */
	private static ArrayList<Element> getNodesByName(Document doc,
			String tagName) {
		final String METHOD = "getNodesByName";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry(" + tagName + ")");
		}
		ArrayList<Element> nodeList = new ArrayList<Element>();
		try {
			NodeList elList = doc.getElementsByTagName(tagName);
			if (elList != null) {
				for (int i = 0; i < elList.getLength(); i++) {
					if (elList.item(i).getNodeType() == Node.ELEMENT_NODE) {
						nodeList.add((Element) elList.item(i));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
		return nodeList;
	}

	/**
	 * Selects every element at any depth that carries a typeTable attribute, in document order. A
	 * new XPath is compiled on each call.
	 */
	public static NodeList getNodesWithStereotype(Document doc)
			throws XPathExpressionException {
		final String METHOD = "getNodesWithStereotype";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		XPathFactory xpFactory = XPathFactory.newInstance();
		XPath xpath = xpFactory.newXPath();
		String expression = "//*[@typeTable]";
		XPathExpression stereotypeExpr = xpath.compile(expression);
		NodeList nodeList = (NodeList) stereotypeExpr.evaluate(doc,
				XPathConstants.NODESET);
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
		return nodeList;
	}

	/**
	 * Collects the value of the first child of each Key/String element, normally its text. The
	 * HashSet drops duplicate ids and keeps no order.
	 */
	public static Collection<String> getAllItemIds(Document doc)
			throws ParserConfigurationException, XPathExpressionException,
			SAXException, IOException {
		final String METHOD = "getAllItemIds";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		NodeList keyNodes = getAllKeyNodes(doc);
		Collection<String> result = new HashSet<String>();
		// Gather item Ids
		for (int i = 0; i < keyNodes.getLength(); i++) {
			result.add(keyNodes.item(i).getFirstChild().getNodeValue());
		}
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit("
					+ result.toString() + ")");
		}
		return result;

	}

	/**
	 * Matches String elements that are direct children of a Key element anywhere in the document.
	 */
	public static NodeList getAllKeyNodes(Document doc)
			throws XPathExpressionException {
		final String METHOD = "getAllKeyNodes";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		XPathFactory xpFactory = XPathFactory.newInstance();
		XPath xpath = xpFactory.newXPath();
		String expression = "//Key/String";
		XPathExpression keyExpr = xpath.compile(expression);
		NodeList keyNodes = (NodeList) keyExpr.evaluate(doc,
				XPathConstants.NODESET);
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
		return keyNodes;
	}

	/**
	 * Finds or creates the container for a node, named after the node plus "s". Only direct
	 * children of the root are searched, and the first match wins. Otherwise a new empty element
	 * is appended to the root, so the document changes. A null node returns null and leaves the
	 * document as it is.
	 */
	public static Node getContainerNode(Document doc, Node originalNode) {
		final String METHOD = "getContainerNode";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		if (originalNode == null) {
			return null;
		}
		final String name = originalNode.getNodeName() + "s";
		Node newNode = null;
		Node topNode = doc.getDocumentElement();
		NodeList nodeList = topNode.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (name.equals(node.getNodeName())) {
				newNode = node;
				if (logger.isDebugEnabled()) {
					logger.debug(CLASS + "." + METHOD
							+ " Returning existing node [" + newNode.getNodeName()
							+ "]");
				}
				break;
			}
		}
		if (newNode == null) {
			newNode = topNode.appendChild(doc.createElement(name));
			if (logger.isDebugEnabled()) {
				logger.debug(CLASS + "." + METHOD + " Created new node ["
						+ newNode.getNodeName() + "]");
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
		return newNode;
	}

	/**
	 * True only for a node named Party, in any case, whose first direct IsIndividual child has
	 * text that Boolean.valueOf reads as true ("true" in any case). "yes", an empty value or a
	 * missing child all give false.
	 */
	public static boolean isIndividual(Node participantNode) {
		final String METHOD = "isIndividual";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		if (participantNode.getNodeName().equalsIgnoreCase("Party")) {
			NodeList childNodes = participantNode.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node n = childNodes.item(i);
				if ("IsIndividual".equals(n.getNodeName())) {
					return Boolean.valueOf(n.getTextContent());
				}
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
		return false;
	}

	/**
	 * Passes an empty uniqueId, so no subtype prefix is ever added.
	 */
	public static String getKey(Element element) {
		return getKey(element, "");
	}

	/**
	 * If the element has a key descendant at any depth, that text is returned unchanged. Otherwise
	 * the key is built from the element name, its first Id descendant and its first systemId
	 * descendant, which defaults to "-1". Example: an element named Address with Id 7 and no
	 * systemId gives "Address_7_-1". If the name is in SUBTYPES and uniqueId is "Party_3_1", it
	 * becomes "Party_3_1+Address_7_-1".
	 */
	public static String getKey(Element element, String uniqueId) {
		final String METHOD = "getKey";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		String key = null;
		NodeList keyElem = element.getElementsByTagName("key");
		if (keyElem.getLength() > 0) {
			return keyElem.item(0).getTextContent();
		}
		String itemName = element.getNodeName();
		String itemId = element.getElementsByTagName("Id").item(0)
				.getTextContent();
		String systemId = "-1";
		NodeList systemIdNodeList = element.getElementsByTagName("systemId");
		if (systemIdNodeList.getLength() > 0) {
			systemId = systemIdNodeList.item(0).getTextContent();
		}
		key = itemName + "_" + itemId + "_" + systemId;
		// Only a non-empty uniqueId adds the prefix; null or empty leaves the base key.
		if (Constants.SUBTYPES.contains(itemName) && uniqueId != null
				&& !uniqueId.isEmpty()) {
			key = uniqueId + "+" + key;
		}
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit(" + key + ")");
		}
		return key;
	}

	/**
	 * Builds a standalone link document whose root is named by Helper.getLinkName(). The root
	 * holds key, from, to, description and direction children, in that order. Individual and
	 * Organization types are both rewritten to Party before the keys are built.
	 */
	public static Document buildLinkDocument(JSON.LinkFactSearchResult fact) {
		final String METHOD = "buildLinkDocument";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Node root = doc.createElement(Helper.getLinkName());
			doc.appendChild(root);
			if (logger.isDebugEnabled()) {
				logger.debug(CLASS + "." + METHOD + " Created node ["
						+ root.getNodeName() + "]");
			}
			Node key = doc.createElement("key");
			Node from = doc.createElement("from");
			Node to = doc.createElement("to");
			Node description = doc.createElement("description");
			Node direction = doc.createElement("direction");
			String itemType = fact.getItemType();
			if (itemType.equalsIgnoreCase("Individual")
					|| itemType.equalsIgnoreCase("Organization")) {
				itemType = "Party";
			}
			String toItemType = fact.getToItemType();
			if (toItemType.equalsIgnoreCase("Individual")
					|| toItemType.equalsIgnoreCase("Organization")) {
				toItemType = "Party";
			}
			String fromKey = itemType + "_" + fact.getItemId() + "_"
					+ fact.getItemSysId();
			String toKey = toItemType + "_" + fact.getToItemId() + "_"
					+ fact.getToItemSysId();
			// The order matters: fromKey is prefixed with the plain toKey, then toKey is prefixed
			// with the already prefixed fromKey. Example: if both types are subtypes, with A_1_2
			// and B_3_4, then fromKey becomes "B_3_4+A_1_2" and toKey becomes "B_3_4+A_1_2+B_3_4".
			if (Constants.SUBTYPES.contains(itemType)) {
				fromKey = toKey + "+" + fromKey;
			}
			if (Constants.SUBTYPES.contains(toItemType)) {
				toKey = fromKey + "+" + toKey;
			}

			// The full link key joins the two endpoint keys with "*".
			key.setTextContent(fromKey + "*" + toKey);
			if (logger.isDebugEnabled()) {
				logger.debug(CLASS + "." + METHOD + " Added key ["
						+ fromKey + "*" + toKey + "]");
			}
			from.setTextContent(fromKey);
			to.setTextContent(toKey);
			description.setTextContent("");
			direction.setTextContent("NONE");
			root.appendChild(key);
			root.appendChild(from);
			root.appendChild(to);
			root.appendChild(description);
			root.appendChild(direction);
			return doc;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (logger.isTraceEnabled()) {
				logger.trace(CLASS + "." + METHOD + " exit()");
			}
		}
	}

	/**
	 * Looks for an element named by the fact's item type whose first Id equals the fact's item id
	 * and whose first systemId equals the fact's system id, or which has no systemId. The first
	 * such match wins. If nothing matches, a single candidate is used anyway; with several
	 * candidates and no match, an empty document is returned.
	 */
	public static Document extractSubType(Document document,
			JSON.FactSearchResult fact)
			throws ParserConfigurationException {
		final String METHOD = "extractSubType";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry(" + document
					+ ", " + fact + ")");
		}
		Node node = null;
		NodeList nodeList = document.getElementsByTagName(fact.getItemType());
		// A lone candidate is the default even when its ids differ from the fact.
		if (nodeList.getLength() == 1) {
			node = nodeList.item(0);
		}
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			if (item instanceof Element) {
				Node idNode = ((Element) item).getElementsByTagName("Id").item(
						0);
				Node systemIdNode = ((Element) item)
						.getElementsByTagName("systemId").item(0);
				if (fact.getItemId().equals(idNode.getTextContent())
						&& (systemIdNode == null || fact.getItemSysId().equals(
								systemIdNode.getTextContent()))) {
					node = item;
					if (logger.isDebugEnabled()) {
						logger.debug(CLASS + "." + METHOD
								+ " Matched sub type id [" + idNode
								+ "] system id [" + systemIdNode + "]");
					}
					break;
				}
			}
		}

		// Add created node to document
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document result = db.newDocument();
		if (node != null) {
			// The key element is created in the source document and appended to the matched node,
			// so the input document changes too; the deep import then carries the key into the
			// copy.
			Node key = document.createElement("key");
			// uniqueId is computed before the new key is appended; otherwise getKey on the root
			// could find that new key element instead.
			String uniqueId = getKey(document.getDocumentElement());
			String k = getKey((Element) node, uniqueId);
			key.setTextContent(k);
			node.appendChild(key);
			if (logger.isDebugEnabled()) {
				logger.debug(CLASS + "." + METHOD + " Added key [" + k
						+ "]");
			}
			Node n = result.importNode(node, true);
			result.appendChild(n);
		}

		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
		return result;
	}

}
