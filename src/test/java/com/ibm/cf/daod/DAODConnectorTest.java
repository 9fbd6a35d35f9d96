/*
 * Drives the connector's search and retrieval jobs against a FactStoreServer started in this JVM
 * and checks the XML each job returns. Each result Source is parsed to a DOM, item keys are
 * collected as a set with duplicates rejected, and single values are read by XPath. Keys follow
 * Type_id_system; a "*" joins the from and to keys of a link, and a "+" joins a parent to its
 * sub-type item. One connector is built lazily and shared with DAODHandlerRulesTest. The last test
 * checks the item editor's timestamps without the store.
 */
package com.ibm.cf.daod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garmetro.apollo.externaldata.ExternalDataSourceRuntimeException;
import com.garmetro.apollo.externaldata.edrs.ContextResultMapping;
import com.garmetro.apollo.externaldata.edrs.ExternalDataContextResults;
import com.garmetro.apollo.externaldata.transport.ProvenanceGroup;
import com.garmetro.apollo.model.data.transport.Card;
import com.garmetro.apollo.model.data.transport.Item;
import com.garmetro.apollo.model.provenance.transport.CardProvenance;
import com.garmetro.apollo.model.provenance.transport.OriginId;
import com.garmetro.apollo.model.schema.transport.CompoundPropertyValue;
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
import com.ibm.cf.daod.core.DAODConnector;
import com.ibm.cf.daod.transform.DAODItemEditor;
import com.ibm.cf.daod.util.XML;
import com.ibm.cf.factstore.FactStoreServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The connector's jobs, as the host calls them, against the fact store stand-in. */
public class DAODConnectorTest {

    /**
     * Shared by every test here and, through connector(), by DAODHandlerRulesTest.
     */
    private static DAODConnector connector;

    /** One fact store and connector per JVM: the connector keeps the store's URL in static fields. */
    static synchronized DAODConnector connector() throws Exception {
        // Synchronized lazy start, so tests running at once never start a second store or build a
        // second connector.
        if (connector == null) {
            // Port 0 is passed, and the port actually used is read back from getPort to build the
            // URL below.
            FactStoreServer store = FactStoreServer.start(0);
            // Both properties are set before the injector creates the connector, which by the
            // comment above fixes the store URL in static fields.
            System.setProperty("CF.REST.APPSERVER.URL", "http://127.0.0.1:" + store.getPort() + "/");
            System.setProperty("CF.J2C.CFRESTUser", "admin:admin");
            // Only the client locale provider is bound, to a lambda giving US English; Guice
            // builds everything else the connector needs through just-in-time bindings.
            connector = Guice.createInjector(b -> b.bind(IClientLocaleProvider.class).toInstance(() -> Locale.US))
                    .getInstance(DAODConnector.class);
        }
        return connector;
    }

    static Document parse(Source source) throws Exception {
        // Assumes every job returns a StreamSource; any other Source type fails here with a
        // ClassCastException.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(((StreamSource) source).getInputStream());
    }

    static String xpath(Document doc, String expression) throws Exception {
        // Returns the string value of the first matching node, or an empty string when nothing
        // matches.
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    /**
     * Fails if any key appears twice, by comparing the set size with the list size: keys A, B, A
     * give 2 against 3. It then returns the set, so tests compare keys without regard to order.
     */
    static Set<String> keys(Document doc) throws Exception {
        NodeList keys = XML.getAllKeyNodes(doc);
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < keys.getLength(); i++) {
            list.add(keys.item(i).getTextContent());
        }
        assertEquals("no duplicate items", new HashSet<String>(list).size(), list.size());
        return new HashSet<String>(list);
    }

    static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    /**
     * A search node limited to one item type, with no search string or filters.
     */
    private static SearchNode node(String itemTypeId) {
        SearchNode node = new SearchNode();
        node.setItemTypeIds(new ItemTypeIdList(itemTypeId));
        return node;
    }

    private static ProvenanceGroup group(String id, String key) {
        // One provenance group whose single card provenance points back to the given item key.
        return new ProvenanceGroup(id, Collections.singletonList(new CardProvenance(new OriginId(key))));
    }

    @Test
    public void fullTextSearch() throws Exception {
        // The wildcard pattern matches one party, and no organization or account.
        Document doc = parse(connector().fullTextSearch("smi*h"));
        assertEquals(set("Party_1_2"), keys(doc));
        assertEquals("John Smith", xpath(doc, "//Individuals/Item//Property[@name='legalName']"));
        assertEquals("Male", xpath(doc, "//Property[@name='Gender']"));
        // The first child of each card provenance must be the retrieval block added after the
        // transform.
        assertEquals("RetrievalBlocks", xpath(doc, "name(//*[name()='ns1:CardProvenance']/*[1])"));
        // A search with no hits gives null, not an empty document.
        assertNull(connector().fullTextSearch("nobody"));
    }

    @Test
    public void networkSearch() throws Exception {
        SearchNode smith = node("ET_Individual");
        smith.setSearchString("smith");
        // Three entity nodes (party p found by name, account a, contact point c) joined by links
        // pa and pc.
        Document doc = parse(connector().networkSearch(new NetworkSearchNodeList(
                new EntityNetworkSearchNode("p", smith), new EntityNetworkSearchNode("a", node("ET_Account")),
                new EntityNetworkSearchNode("c", node("ET_ContactPoint")),
                new LinkNetworkSearchNode("pa", new SearchNode(), "p", "a", "holds"),
                new LinkNetworkSearchNode("pc", new SearchNode(), "p", "c", "calls"))));
        // Five keys: the party, the account, the contact point keyed under its party, the pa link
        // and the link from the party to its contact point.
        assertEquals(set("Party_1_2", "Account_7_2", "Party_1_2*Account_7_2", "Party_1_2+ContactPoint_5_2",
                "Party_1_2*Party_1_2+ContactPoint_5_2"), keys(doc));
        assertEquals("Telephone", xpath(doc, "//ContactPoints/Item//Property[@name='Type']"));
    }

    @Test
    public void dumbbellSearch() throws Exception {
        SearchNode accounts = node("ET_Account");
        // Only accounts whose number contains "1234" qualify; both parties linked to account 7
        // come back with their links.
        accounts.setFilterInfos(new FilterInfoList(
                new FilterInfo(FilterInfo.FilterOperator.CONTAINS, "PT_AccountNumber", new PropertyValue("1234"))));
        Document doc = parse(connector().dumbbellSearch(node("ET_Individual"), new SearchNode(), accounts));
        assertEquals(set("Party_1_2", "Party_4_2", "Account_7_2", "Party_1_2*Account_7_2", "Party_4_2*Account_7_2"),
                keys(doc));
    }

    @Test
    public void getLatestItems() throws Exception {
        // A link's provenance re-reads its from-entity.
        Document doc = parse(connector().getLatestItems(
                Arrays.asList(group("g1", "Party_1_2"), group("g2", "Party_3_2*Account_8_2"))));
        // The second group's link key yields only its from-party, so no account or link key
        // appears.
        assertEquals(set("Party_1_2", "Party_3_2"), keys(doc));
        assertEquals("Acme Trading Ltd", xpath(doc, "//Organizations/Item/Label"));
    }

    @Test
    public void getContext() throws Exception {
        List<ProvenanceGroup> groups = Arrays.asList(group("g1", "Party_1_2"), group("g2", "Account_8_2"));
        // A limit of 100 items, with no expansion requested.
        ExternalDataContextResults results = connector().getContext(groups, 100, false);
        // The seven keys reached from party 1: its contact point, account 7, case 9 and a link to
        // each. Group g2 maps only to its own account, so the document holds 7 + 1 = 8 keys.
        Set<String> party = set("Party_1_2", "Party_1_2+ContactPoint_5_2", "Party_1_2*Party_1_2+ContactPoint_5_2",
                "Account_7_2", "Account_7_2*Party_1_2", "Case_9_2", "Case_9_2*Party_1_2");
        assertEquals(new HashSet<ContextResultMapping>(Arrays.asList(new ContextResultMapping("g1", party, true),
                new ContextResultMapping("g2", set("Account_8_2"), true))), results.getMappings());
        Document doc = parse(results.getSource());
        assertEquals(8, keys(doc).size());
        assertEquals("Account owner", xpath(doc, "//Links/Item[From='Party_1_2' and To='Account_7_2']/Label"));

        // Past the limit: incomplete, or refused when the host asks to expand.
        assertFalse(connector().getContext(groups.subList(0, 1), 3, false).getMappings().iterator().next().isComplete());
        try {
            // The same overflow with expansion requested throws, and the message names the
            // too-many-items cause.
            connector().getContext(groups.subList(0, 1), 3, true);
            fail();
        } catch (ExternalDataSourceRuntimeException e) {
            assertTrue(e.getMessage().contains("TooManyItemsRuntimeException"));
        }
    }

    @Test
    public void itemEditorStampsItemsWithoutTimestamps() throws Exception {
        Item item = new Item();
        item.getCards().add(new Card());
        DAODItemEditor editor = new DAODItemEditor();
        editor.edit(item, Collections.emptyList());
        // The stamp holds four elements: time, "UTC", "false", and the same time again.
        List<?> stamp = ((CompoundPropertyValue) item.getCreatedTimestamp()).getElements();
        assertEquals(Arrays.asList(stamp.get(0), "UTC", "false", stamp.get(0)), stamp);
        assertTrue(stamp.get(0).toString().matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
        // The card gets the item's stamp as its modified timestamp.
        assertEquals(stamp, ((CompoundPropertyValue) item.getCards().get(0).getModifiedTimestamp()).getElements());

        // The same editor stamps a later item with the time of its own edit.
        Thread.sleep(20);
        Item later = new Item();
        editor.edit(later, Collections.emptyList());
        // The 20 ms pause makes the later edit's time differ, as long as the time carries
        // milliseconds.
        assertNotEquals(stamp, ((CompoundPropertyValue) later.getCreatedTimestamp()).getElements());

        PropertyValue created = new PropertyValue("c");
        item.setCreatedTimestamp(created);
        item.setModifiedTimestamp(created);
        // A fresh editor leaves timestamps that are already set in place.
        new DAODItemEditor().edit(item, Collections.emptyList());
        assertEquals(created, item.getModifiedTimestamp());
    }
}
