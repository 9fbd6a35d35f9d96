/*
 * Runs the connector end to end from main and prints each result through print. A local fact store
 * server is started before any connector call and stopped in a finally block. The helpers node and
 * group build the search nodes and provenance groups that the calls take. The helper text pulls
 * element text out of each result's XML.
 */
package com.ibm.cf.daod.example;

import com.garmetro.apollo.externaldata.edrs.ContextResultMapping;
import com.garmetro.apollo.externaldata.edrs.ExternalDataContextResults;
import com.garmetro.apollo.externaldata.transport.ProvenanceGroup;
import com.garmetro.apollo.model.data.transport.Card;
import com.garmetro.apollo.model.data.transport.Item;
import com.garmetro.apollo.model.provenance.transport.CardProvenance;
import com.garmetro.apollo.model.provenance.transport.OriginId;
import com.garmetro.apollo.model.schema.transport.PropertyValue;
import com.garmetro.apollo.networksearchservice.transport.EntityNetworkSearchNode;
import com.garmetro.apollo.networksearchservice.transport.LinkNetworkSearchNode;
import com.garmetro.apollo.networksearchservice.transport.NetworkSearchNodeList;
import com.garmetro.apollo.searchservice.transport.FilterInfo;
import com.garmetro.apollo.searchservice.transport.FilterInfoList;
import com.garmetro.apollo.searchservice.transport.ItemTypeIdList;
import com.garmetro.apollo.searchservice.transport.SearchNode;
import com.garmetro.apollo.service.IClientLocaleProvider;
import com.google.inject.Guice;
import com.ibm.cf.bootstrap.CFBootstrap;
import com.ibm.cf.daod.core.DAODConnector;
import com.ibm.cf.daod.transform.DAODItemEditor;
import com.ibm.cf.factstore.FactStoreServer;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does the analysis platform's part for the connector: starts the fact store stand-in at the port
 * of CF.REST.APPSERVER.URL, creates the connector with Guice, runs its jobs and prints the items
 * that come back.
 */
public final class DAODExample {

    public static void main(String[] args) throws Exception {
        // Log4j gets a console appender and is then raised to WARN, so only warnings and errors
        // mix with the printed results.
        BasicConfigurator.configure();
        LogManager.getRootLogger().setLevel(Level.WARN);
        FactStoreServer store = FactStoreServer.start(new URL(CFBootstrap.getCFWebServiceURL(null)).getPort());
        try {
            // The only explicit binding is the client locale provider, fixed to Locale.US; Guice
            // supplies everything else the connector needs.
            DAODConnector connector = Guice.createInjector(binder -> binder.bind(IClientLocaleProvider.class)
                    .toInstance(() -> Locale.US)).getInstance(DAODConnector.class);

            print("Full-text search \"smith\"", connector.fullTextSearch("smith"));

            // This node limits the person end of the network to individuals matching the search
            // string smith.
            SearchNode smith = node("ET_Individual");
            smith.setSearchString("smith");
            // There are three entity nodes and two links, and each link names its two ends by the
            // entity ids person, account and phone.
            NetworkSearchNodeList visual = new NetworkSearchNodeList(new EntityNetworkSearchNode("person", smith),
                    new EntityNetworkSearchNode("account", node("ET_Account")),
                    new EntityNetworkSearchNode("phone", node("ET_ContactPoint")),
                    new LinkNetworkSearchNode("holds", new SearchNode(), "person", "account", "holds"),
                    new LinkNetworkSearchNode("calls", new SearchNode(), "person", "phone", "calls"));
            print("Network search: individual \"smith\" - account, individual - contact point",
                    connector.networkSearch(visual));

            SearchNode accounts = node("ET_Account");
            // The filter keeps accounts whose PT_AccountNumber contains 1234; the dumbbell joins
            // individuals to those accounts through an empty link node.
            accounts.setFilterInfos(new FilterInfoList(new FilterInfo(FilterInfo.FilterOperator.CONTAINS,
                    "PT_AccountNumber", new PropertyValue("1234"))));
            print("Dumbbell search: individuals linked to accounts whose number contains 1234",
                    connector.dumbbellSearch(node("ET_Individual"), new SearchNode(), accounts));

            // Each group pairs a group id with one card provenance holding an origin key, here
            // Party_1_2 and Account_8_2.
            List<ProvenanceGroup> groups = Arrays.asList(group("g1", "Party_1_2"), group("g2", "Account_8_2"));
            print("getLatestItems for Party_1_2 and Account_8_2", connector.getLatestItems(groups));

            // The same groups go to getContext with 100 and false. Its XML source prints like the
            // searches, and each mapping prints on its own line through its toString.
            ExternalDataContextResults context = connector.getContext(groups, 100, false);
            print("getContext for Party_1_2 and Account_8_2", context.getSource());
            for (ContextResultMapping mapping : context.getMappings()) {
                System.out.println("  mapping " + mapping);
            }

            // The card is added first because the printout reads card 0, and get(0) on an empty
            // card list would throw IndexOutOfBoundsException.
            Item item = new Item();
            item.getCards().add(new Card());
            // The editor gets an empty list; the timestamps printed next show what it set on the
            // item and its card.
            new DAODItemEditor().edit(item, Collections.emptyList());
            System.out.println("\nDAODItemEditor stamped an item: created " + item.getCreatedTimestamp() + ", card modified "
                    + item.getCards().get(0).getModifiedTimestamp());
        } finally {
            // Stopping in finally releases the port even when a call above throws.
            store.stop();
        }
    }

    /**
     * Builds a search node limited to a single item type id.
     */
    private static SearchNode node(String itemTypeId) {
        SearchNode node = new SearchNode();
        node.setItemTypeIds(new ItemTypeIdList(itemTypeId));
        return node;
    }

    /**
     * Wraps one origin key in a group holding a single card provenance.
     */
    private static ProvenanceGroup group(String id, String key) {
        return new ProvenanceGroup(id, Collections.singletonList(new CardProvenance(new OriginId(key))));
    }

    /** One line per item: type, key, label, then its properties or link ends. */
    private static void print(String title, Source source) throws Exception {
        System.out.println("\n" + title + ":");
        // A null result prints a placeholder line instead of being parsed.
        if (source == null) {
            System.out.println("  (nothing found)");
            return;
        }
        // The cast requires each result to be a StreamSource. Its stream is parsed into a DOM, and
        // getElementsByTagName collects Item elements at any depth.
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(((StreamSource) source).getInputStream()).getElementsByTagName("Item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            StringBuilder line = new StringBuilder("  ").append(item.getAttribute("itemType")).append(' ')
                    .append(text(item, "String")).append(" \"").append(text(item, "Label")).append('"');
            // The from -> to part is added only when From has text. For example, From P1 and To A8
            // append " P1 -> A8".
            if (!text(item, "From").isEmpty()) {
                line.append(' ').append(text(item, "From")).append(" -> ").append(text(item, "To"));
            }
            // Property elements are collected from all descendants. The first one follows a space
            // and later ones follow a comma, giving for example " a=1, b=2".
            NodeList properties = item.getElementsByTagName("Property");
            for (int j = 0; j < properties.getLength(); j++) {
                Element property = (Element) properties.item(j);
                line.append(j == 0 ? " " : ", ").append(property.getAttribute("name")).append('=')
                        .append(property.getTextContent());
            }
            System.out.println(line);
        }
    }

    /**
     * Returns the text of the first descendant with that tag, or an empty string when there is
     * none, so callers never get null.
     */
    private static String text(Element element, String name) {
        NodeList list = element.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }
}
