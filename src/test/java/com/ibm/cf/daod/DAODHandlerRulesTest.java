/*
 * Runs named response handlers over small hand-written XML documents and checks, step by step, the
 * rules the connector's results rely on. These cover key building, constant link elements, legal
 * names, the split of parties into individuals and organizations, and sub-type and referenced-type
 * links. It also checks code lookups in the type cache and the duplicate removal and retrieval
 * blocks of the IAP stage. Handlers edit the parsed document in place through ResponseProcessor,
 * with the shared connector from DAODConnectorTest.
 */
package com.ibm.cf.daod;

import static com.ibm.cf.daod.DAODConnectorTest.connector;
import static com.ibm.cf.daod.DAODConnectorTest.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garmetro.apollo.externaldata.ExternalDataSourceRuntimeException;
import com.ibm.cf.daod.core.TypeCache;
import com.ibm.cf.daod.transform.ResponseProcessor;
import com.ibm.cf.daod.transform.XmlTransformer;
import com.ibm.cf.daod.util.XML;

import org.junit.Test;
import org.w3c.dom.Document;

/** The rules the connector's jobs rest on: the source handlers, the type cache and the IAP stage. */
public class DAODHandlerRulesTest {

    /**
     * Registers each handler by simple name under the handlers package, in the order given, then
     * processes the document in place and returns it.
     */
    private static Document run(String xml, String... handlers) throws Exception {
        Document doc = XML.convertXMLStringToDoc(xml);
        ResponseProcessor processor = new ResponseProcessor();
        for (String handler : handlers) {
            processor.registerHandler("com.ibm.cf.daod.transform.handlers." + handler);
        }
        processor.processResponse(connector(), doc);
        return doc;
    }

    @Test
    public void keysAndConstantElements() throws Exception {
        // Account 8 has no systemId, and the link already carries a key.
        Document doc = run("<QueryResult><Accounts><Account><Id>7</Id><systemId>2</systemId></Account>"
                + "<Account><Id>8</Id></Account></Accounts><Links><Link><key>A*B</key></Link></Links></QueryResult>",
                "CFMCreateConstantElementsHandler", "CFMCreateKeysHandler");
        // Missing system ids become -1, as in Account_8_-1; the link keeps its existing key.
        assertEquals("Account_7_2 Account_8_-1 A*B", xpath(doc, "concat(//Account[1]/key, ' ', //Account[2]/key, ' ',"
                + " //Link/key)"));
        // The link gets no second key element.
        assertEquals("1", xpath(doc, "count(//Link/key)"));
        // Constant elements added to the link: strength, version and type.
        assertEquals("Confirmed 1 CounterFraud Fact Store", xpath(doc, "concat(//Link/strength, ' ', //Link/version, ' ',"
                + " //Link/type)"));
    }

    @Test
    public void legalNamesAndPartyTypes() throws Exception {
        // Party 1 is an individual with a legal name and an alias; party 3 is an organization.
        Document doc = run("<QueryResult><Partys><Party><Id>1</Id><IsIndividual>true</IsIndividual><Names>"
                + "<Name><Type>legal</Type><Text>Jo</Text></Name><Name><Type>alias</Type><Text>J</Text></Name></Names>"
                + "</Party><Party><Id>3</Id><IsIndividual>false</IsIndividual></Party></Partys></QueryResult>",
                "CFMLegalNameHandler", "CFMPartyTypeHandler");
        // The legal-type name text is copied to legalName, and the names list stays as it was.
        assertEquals("Jo", xpath(doc, "/QueryResult/Individuals/Individual/legalName"));
        assertEquals("J", xpath(doc, "//Individual/Names/Name/Text"));
        assertEquals("3", xpath(doc, "/QueryResult/Organizations/Organization/Id"));
        // Every party is moved under Individuals or Organizations, so no Partys or Party element
        // is left.
        assertEquals("0", xpath(doc, "count(//Partys | //Party)"));
    }

    @Test
    public void subTypeLinks() throws Exception {
        // A contact point nested in a party becomes its own item with a link back to the party.
        Document doc = run("<QueryResult><Partys><Party><Id>1</Id><systemId>2</systemId><ContactPoints><ContactPoint>"
                + "<Id>5</Id><systemId>2</systemId></ContactPoint></ContactPoints></Party></Partys></QueryResult>",
                "CFMSubTypeLinksHandler");
        // The sub-type key joins the parent key and the child key with "+".
        assertEquals("Party_1_2+ContactPoint_5_2", xpath(doc, "/QueryResult/ContactPoints/ContactPoint/key"));
        // The link key is from*to, with the party as from and no direction.
        assertEquals("Party_1_2*Party_1_2+ContactPoint_5_2 Party_1_2 NONE",
                xpath(doc, "concat(//Link/key, ' ', //Link/from, ' ', //Link/direction)"));
        // The nested copy is removed.
        assertEquals("0", xpath(doc, "count(//Party//ContactPoint)"));
    }

    @Test
    public void referencedTypes() throws Exception {
        // An account role under a party refers to account 7 of system 2.
        Document doc = run("<QueryResult><Partys><Party><Id>1</Id><systemId>2</systemId><AccountRoles><AccountRole>"
                + "<AccountId>7</AccountId><systemId>2</systemId><AccountRoleType typeTable=\"ACCOUNT_ROLE\">OWNER"
                + "</AccountRoleType></AccountRole></AccountRoles></Party></Partys></QueryResult>",
                "CFMReferencedTypesHandler");
        // The link points from the party to the referenced account; its description keeps the role
        // code and its typeTable attribute.
        assertEquals("Account_7_2*Party_1_2 Party_1_2 Account_7_2 OWNER ACCOUNT_ROLE NONE", xpath(doc, "concat(//Link/key,"
                + " ' ', //Link/from, ' ', //Link/to, ' ', //Link/description, ' ', //Link/description/@typeTable, ' ',"
                + " //Link/direction)"));
        // The referenced account itself is added under Accounts, with the number the store holds
        // for it.
        assertEquals("12345678", xpath(doc, "/QueryResult/Accounts/Account/AccountNumber"));
        // Case with AccountRole is a pairing the handler does not know.
        try {
            run("<QueryResult><Cases><Case><Id>9</Id><Roles><AccountRole/></Roles></Case></Cases></QueryResult>",
                    "CFMReferencedTypesHandler");
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The processor calls handlers by reflection, so the handler's exception arrives
            // wrapped and is read from getCause.
            assertTrue(e.getCause() instanceof ExternalDataSourceRuntimeException);
            assertEquals("Unrecognised referenced type [Case*AccountRole]", e.getCause().getMessage());
        }
    }

    @Test
    public void typeCacheAndStereotypeLookup() throws Exception {
        // Called first so the store is running and its URL set before the cache reads codes.
        connector();
        TypeCache cache = new TypeCache("pt_BR");
        assertEquals("Male", cache.getName("GENDER", "M"));
        assertEquals("Male person", cache.getDescription("GENDER", "M"));
        // The three lookup outcomes: a known code gives its name, an unknown code in a known table
        // gives an empty string, and an unknown table gives null.
        assertEquals("", cache.getName("GENDER", "ZZ"));
        assertNull(cache.getName("NOPE", "M"));

        // Known codes take the type's name; unknown codes and tables keep their text.
        Document doc = run("<QueryResult><Partys><Party><Gender typeTable=\"GENDER\">M</Gender><Occupation typeTable="
                + "\"OCCUPATION\">ZZ</Occupation><Eyes typeTable=\"NOPE\">B</Eyes></Party></Partys></QueryResult>",
                "CFMStereotypeLookupHandler");
        // Only the known code is replaced; the empty-name and null results leave ZZ and B
        // unchanged.
        assertEquals("Male ZZ B", xpath(doc, "concat(//Gender, ' ', //Occupation, ' ', //Eyes)"));
    }

    @Test
    public void iapStageKeepsKeysAndDropsDuplicates() throws Exception {
        // The same account is written twice so that duplicate removal has something to drop.
        String account = "<Account><Id>7</Id><AccountNumber>1</AccountNumber><key>Account_7_2</key></Account>";
        String iap = XmlTransformer.transformSourceXml("CFMToIAP.xslt", "<QueryResult><Accounts>" + account + account
                + "</Accounts><Links><Link><key>A*B</key><from>A</from><to>B</to><direction>NONE</direction></Link>"
                + "</Links></QueryResult>");
        Document doc = XML.convertXMLStringToDoc(iap);
        ResponseProcessor processor = new ResponseProcessor();
        processor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPRemoveDuplicatesHandler");
        processor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPAddRetrievalBlocksHandler");
        processor.processResponse(connector(), doc);
        // One account item remains, its card provenance carries the item key, and its number
        // becomes an AccountNumber property.
        assertEquals("1 Account_7_2 1", xpath(doc, "concat(count(/Items/Accounts/Item), ' ', //Accounts/Item/Cards/Card/"
                + "*[name()='ns1:CardProvenance']/OriginId/Key/String, ' ', //Property[@name='AccountNumber'])"));
        assertEquals("A B A*B", xpath(doc, "concat(//Links/Item/From, ' ', //Links/Item/To, ' ', //Links/Item//String)"));
        // Two provenances, one for the account and one for the link, each start with a retrieval
        // block.
        assertEquals("2", xpath(doc, "count(//*[name()='ns1:CardProvenance']/*[1][self::RetrievalBlocks])"));

        // A provenance with no children gets the block as its only child.
        doc = XML.convertXMLStringToDoc("<Items><Item><Cards><Card><ns1:CardProvenance/></Card></Cards></Item></Items>");
        // The processor is reused with both handlers still registered.
        processor.processResponse(connector(), doc);
        assertEquals("RetrievalBlocks", xpath(doc, "name(//*[name()='ns1:CardProvenance']/*)"));
    }
}
