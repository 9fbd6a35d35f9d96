package com.ibm.cf.daod.core;

import com.garmetro.apollo.externaldata.ExternalDataSourceRuntimeException;
import com.garmetro.apollo.externaldata.edrs.ContextResultMapping;
import com.garmetro.apollo.externaldata.edrs.ExternalDataContextResults;
import com.garmetro.apollo.externaldata.transport.ProvenanceGroup;
import com.ibm.cf.daod.transform.ResponseProcessor;
import com.ibm.cf.daod.transform.XmlTransformer;
import com.ibm.cf.daod.util.DAODProperties;
import com.ibm.cf.daod.util.Helper;
import com.ibm.cf.daod.util.JSON.FactSearchResult;
import com.ibm.cf.daod.util.JSON.LinkFactSearchResult;
import com.ibm.cf.daod.util.XML;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * MANDITORY: Counter Fraud implementation of the {@link ISearchEngine} interface. 
 * This class is <b>mandatory</b> to provide the Counter Fraud DAOD
 * implementation of <i>Search Engine</i>. <p>
 * 
 * The purpose of this class is to retrieve Counter Fraud data through the {@link IItemRetrievalService},
 * convert it and return it in 
 * <a href="http://www.w3.org/TR/xmlschema-2/">W3C XML (XML Schema)</a> format as expected by the DAOD 
 * runtime.<p>
 * 
 * The class is constructed using 
 * {@link CFDBSearchEngine#CFDBSearchEngine(DAODConnector, IItemRetrievalService)}.<p>
 * 
 * Retrieved items are merged into a {@link Document}, processed by the registered {@link ResponseProcessor}
 * handlers and restructured using <a href="http://www.w3.org/TR/xslt">XSLT</a> files.
 */
public class CFDBSearchEngine implements ISearchEngine {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nPID 5725-P56\n\n(C) Copyright IBM Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Entries go to the shared external data logger rather than a per-class logger, so every
	 * message is prefixed with CLASS to identify where it came from.
	 */
	private static Logger logger = LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
	
	/**
	 * CLASS is used for logging.
	 */
	private static String CLASS = CFDBSearchEngine.class.getName();
		
	/**
	 * These defaults are overwritten by the static block when the class is loaded, because that
	 * block runs after the field initialisers.
	 */
	private static Boolean isWsEnabled = true;
	/**
	 * Only the free text search is capped by this value; networkSearch passes no limit to the item
	 * retrieval service.
	 */
	private static int maxSearchResults = 10000;
	
	private IItemRetrievalService itemRetrievalService;
	/**
	 * The connector to the external search engine
	 */
	private DAODConnector connector;
	
	static {
		// Get required details from the DAOD configuration file
		DAODProperties daodProperties = new DAODProperties("CounterFraud_DAOD.properties");
		// Boolean.valueOf yields true only for "true" in any letter case, so any other value
		// switches text search to the sample data.
		isWsEnabled = Boolean.valueOf(daodProperties.property("DAOD_WS_ENABLED"));
		// A value that is not an integer makes Integer.valueOf throw, and the class then fails to
		// load.
		maxSearchResults = Integer.valueOf(daodProperties.property("DAOD_MAX_RESULTS"));
	}
		
	/**
	 * MANDITORY: This is the constructor for the class implementation of 
	 * {@link ISearchEngine}. 
	 * The parameters are stored as internal members of the class. <p>
	 *
	 * @param connect											This is required for external connections
	 * @param itemRetrieval										This is required for external item data retrieval
	 */
	public CFDBSearchEngine(DAODConnector connect, IItemRetrievalService itemRetrieval) {
		this.connector = connect;
		this.itemRetrievalService = itemRetrieval;
	}	
	
	/**
	 * MANDITORY: This is called by the DAOD runtime and the method implements
	 * the free text search logic of the DAOD. The implementation should be
	 * specific to the Counter Fraud application and API.
	 *
	 * @param queryString										A <b>free text</b> string that used is by this method to search the Counter Fraud data via the
	 * 															item retrieval service as a string text search.
	 * @return													{@link Source}. This will be returned using a {@link StreamSource} implementation and serializing the W3C XML according
	 * 															to the platforms XML Schema, or <code>null</code> if nothing was found.
	 * @throws SecurityException								In the event of a security violation
	 * @throws ClassNotFoundException
	 * @throws UnsupportedEncodingException						In the event that 'UTF-8' is not supported as a {@link String} encoding type
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException 
	 * @throws NoSuchMethodException 
	 * @throws InstantiationException 
	 * 
	 * The details of each search result are retrieved using
	 * {@link IItemRetrievalService#getItemDetails(FactSearchResult)} and merged into a single document.
	 * The merged document is processed by the response handlers, transformed into IAP XML using an XSLT
	 * and processed again to remove duplicates and add retrieval blocks.
	 */
	@Override
	public Source searchByText(String queryString) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
		SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, UnsupportedEncodingException {
		String currentMethodName = "searchByText";
		
	    if (logger.isTraceEnabled()) {
	    	logger.trace(CLASS + "." + currentMethodName + " entry(" + queryString + ")");
	    }
	    
	    // When the web services are disabled in the property file, static sample data is returned instead
	    if(!isWsEnabled.booleanValue()) {
		    if (logger.isInfoEnabled()){
		    	logger.info(CLASS + "." + currentMethodName + 
		    			" DAOD Sample Data [" + "CounterFraud_SampleData.xml" + "]");
		    }
		    // In sample mode the query string is not used, so every text search returns the same
		    // sample document.
		    return transformSampleToPlatformCompatibleXML("CounterFraud_SampleData.xml");
	    }

	    // Get item results of search request using the item retrieval
	    List<FactSearchResult> searchResults = itemRetrievalService.getItems(queryString, maxSearchResults);

	    // An empty result list returns null before any handler or transform runs, which signals
	    // that nothing was found.
	    if (searchResults.size() == 0) {
	    	return null;
	    }
	    
	    // Null until the first item is merged. stitchFactXMLs accepts null as the existing
	    // document, which getDataContext also relies on.
	    Document doc = null;
	    
	    // This is the implementation of the ResponseProcessor that will execute the Java object
	    // transformation process.
		
		// This converts the retrieved items to the required structure of ItemTypes
		ResponseProcessor processor = new ResponseProcessor();
		// These handlers run once over the whole merged document, after every item has been
		// stitched in. The same five handlers are registered in the same order in networkSearch
		// and getSelectedEntities, so keep the three lists in step.
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMLegalNameHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMStereotypeLookupHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMCreateConstantElementsHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMCreateKeysHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMPartyTypeHandler");

	    // Retrieve the search result details for each item in the search result list
	    for (FactSearchResult factSearchResult:  searchResults) {
	    	
	    	// Collect the details for each of the items resulting from the initial search process
		    Document item = itemRetrievalService.getItemDetails(factSearchResult);
		    
		    // Results without details are skipped, so doc can still be null after the loop even
		    // when searchResults was not empty.
		    if (item != null) {
		    	// Merge the new and the existing XML details
		    	doc = XML.stitchFactXMLs(doc, item);
		    }
	    }
	    
	    // Return null if there are no document responses
	    if (doc == null) {
	    	// If no result had details, the outcome is the same as having no results.
	    	return null;
	    }
	    
	    // The guard means the whole document is serialized for logging only when debug is on. The
	    // same applies to every debug block below.
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
		    			" Stitched REST responses XML " + 
		    			"[" + XmlTransformer.transformSourceXmlDoc(doc) + "]");
	    }
	    
	    // Process the merged REST response XML Document using each of the handlers
	    processor.processResponse(connector, doc);

	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Handler processed REST response XML " + 
	    			"[" + XmlTransformer.transformSourceXmlDoc(doc) + "]");
	    }
	    
	    // Transform the REST response XML into a IAP response XML using the defined XSLT
	    // Called here against the doc object, this is the full representation of the entire document
	    String iapDocXmlString = XmlTransformer.transformSourceXml("CFMToIAP.xslt", 
	    		XmlTransformer.transformSourceXmlDoc(doc));
	    // The XSLT works on serialized text. The processed document is therefore serialized,
	    // transformed and parsed back into a new Document for the second round of handlers.
	    Document iapDoc = null;
	    iapDoc = XML.convertXMLStringToDoc(iapDocXmlString);
	    
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Transformed using " + "[" + "CFMToIAP.xslt" + "]" +
	    			" IAP XML " + "[" + XmlTransformer.transformSourceXmlDoc(iapDoc) +"]");
	    }

	    // Execute logic to iterate through the XML and removing any duplicates found as well as adding on any 
	    // required provenance data
	    ResponseProcessor iapProcessor = new ResponseProcessor();
		// These run on the IAP document, not the source one. Duplicates across all merged items
		// are removed only after the transform, and before the retrieval blocks are added.
		iapProcessor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPRemoveDuplicatesHandler");
		iapProcessor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPAddRetrievalBlocksHandler");
		// The iapDoc object will now contain the full W3C XML
		iapProcessor.processResponse(connector, iapDoc);
	    
		String iapXml = XmlTransformer.transformSourceXmlDoc(iapDoc);
		
		// A document that cannot be serialized is reported as a runtime failure rather than
		// returned as null, because null means nothing was found.
		if (iapXml == null) {
			throw new ExternalDataSourceRuntimeException("Failure parsing full transformed XML document"); 
		}
		// Serialize the XML into the return object
		StreamSource streamSource = new StreamSource(new ByteArrayInputStream(iapXml.getBytes(Constants.UTF8_CHARSET)));
		
	    // This counts every hit from getItems, including those whose details were not found.
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Number of Search Results [" + searchResults.size() + "]");
	    }

	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Handler processed IAP XML " + "[" + iapXml + "]");
	    }

	    if (logger.isTraceEnabled()) {
	    	logger.trace(CLASS + "." + currentMethodName + " exit()");
	    }    
	    
	    return streamSource;
	}
	
	 /**
     * OPTIONAL: Performs a Network Search (expand operation on a group of selected items).
     * <p>
     * Link results that have a sub type at one end are resolved by retrieving the parent item and
     * extracting the sub type from it. Other results are retrieved directly unless they are sub types.
     * The merged result is processed and transformed in the same way as for {@link #searchByText(String)}.
     *
     * @param searchQuery				used to conduct the network search within Analyze.
     * @return							{@link Source} a StreamSource of the document, or <code>null</code> if nothing was found.
     * @throws SecurityException
     * @throws IllegalArgumentException with reflection error.
     * @throws NoSuchMethodException	with reflection error.
     * @throws IllegalAccessException 	with reflection error.
     * @throws UnsupportedEncodingException 
     * @throws ParserConfigurationException 
     */
    @Override
    public Source networkSearch(String searchQuery) 
    		throws ClassNotFoundException, IllegalAccessException, InstantiationException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, UnsupportedEncodingException, ParserConfigurationException {
    	String currentMethodName = "networkSearch";
    	
    	if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + currentMethodName + " entry(" + searchQuery + ")");
    	}

    	// Call the item retrieval
	    List<FactSearchResult> searchResults = itemRetrievalService.networkSearch(searchQuery);
	    if (searchResults.size() == 0) {
	    	return null;
	    }

	    Document doc = null;
	    
		// This converts the retrieved items to the required structure of ItemTypes
		ResponseProcessor processor = new ResponseProcessor();
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMLegalNameHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMStereotypeLookupHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMCreateConstantElementsHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMCreateKeysHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMPartyTypeHandler");

		
		// Iterate over each of the returned results from the item retrieval
	    for (FactSearchResult factSearchResult:  searchResults) {
	    	Document item = null;
	    	
			// Check if the search result is for a link attribute
	    	if (factSearchResult instanceof LinkFactSearchResult) {
	    		LinkFactSearchResult linkSearchResult = (LinkFactSearchResult) factSearchResult;
	    		// Build a new link document from the link search result and merge this with the current document.
	    		Document linkItem = XML.buildLinkDocument(linkSearchResult);
	    		// The link itself is merged before the sub type check. Links with no sub type at
	    		// either end are therefore kept, even though the loop continues past them.
	    		doc = XML.stitchFactXMLs(doc, linkItem);
	    		
	    		// Check if the link has subtype at one end
	    		FactSearchResult subTypeParent = null;
	    		FactSearchResult subTypeChild = null;
	    		
	    		// Determine which end of the link is the sub type and which is its parent
	    		if (Constants.SUBTYPES.contains(linkSearchResult.getToItemType())) {
    		    	// The to end is tested first. When both ends are sub types, the to end is
    		    	// taken as the child and the item end as its parent. Example: a link from type
    		    	// A to sub type S fetches A and extracts S from it.
    		    	subTypeParent = new FactSearchResult(linkSearchResult.getItemType(), linkSearchResult.getItemId(), linkSearchResult.getItemSysId());
    		    	subTypeChild = new FactSearchResult(linkSearchResult.getToItemType(), linkSearchResult.getToItemId(), linkSearchResult.getToItemSysId());
	    		} else if (Constants.SUBTYPES.contains(linkSearchResult.getItemType())) {
    		    	// Here the item end is the sub type, so the roles are swapped and the to end
    		    	// is fetched as the parent.
    		    	subTypeParent = new FactSearchResult(linkSearchResult.getToItemType(), linkSearchResult.getToItemId(), linkSearchResult.getToItemSysId());
    		    	subTypeChild = new FactSearchResult(linkSearchResult.getItemType(), linkSearchResult.getItemId(), linkSearchResult.getItemSysId());
	    		} else {
	    			// Not a subtype at either end, nothing else to do.
	    			continue;
	    		}
	    		
	    		if (logger.isDebugEnabled()) {
	    			logger.debug(CLASS + "." + currentMethodName + " Determined sub type parent as [" +
	    					subTypeParent.getItemType() + "_" + subTypeParent.getItemId() + "_" + subTypeParent.getItemSysId() +"]");
	    		}
   		    	// A sub type at a link end is not fetched on its own. Its details come from the
   		    	// parent item, and extractSubType is given the child's type, id and sys id.
   		    	item = itemRetrievalService.getItemDetails(subTypeParent);
   		    	if (item != null) {
					// Extract the sub type from the parent item
					item = XML.extractSubType(item, subTypeChild);
	    		}
	    	} else {
	    		// Check if the search result fact is a sub type and if so do not add this to the document
		    	if (!Constants.SUBTYPES.contains(factSearchResult.getItemType())) {
		    		// Non-link results whose type is a sub type are left out; they reach the
		    		// document only through a link, as handled above.
		    		item = itemRetrievalService.getItemDetails(factSearchResult);
	    		}
	    	}
	    	
	    	// Merge new item and existing docs
	    	doc = XML.stitchFactXMLs(doc, item);
	    }

	    if (logger.isDebugEnabled()){
 	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Stitched REST responses XML " + 
	    			"[" + XmlTransformer.transformSourceXmlDoc(doc) + "]");
	    }
	    
	    // Process the merged REST response XML Document using the handler
	    processor.processResponse(connector, doc);
	    
	    // Processed XML
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    		" Handler processed REST response XML " + 
	    		"[" + XmlTransformer.transformSourceXmlDoc(doc) + "]");
	    }
	    
	    // Transform the REST response XML into a IAP response XML
	    // Called here against the doc object, this is the full representation of the entire document
	    String iapDocXmlString = XmlTransformer.transformSourceXml("CFMToIAP.xslt", 
	    		XmlTransformer.transformSourceXmlDoc(doc));
	    Document iapDoc = null;
	    iapDoc = XML.convertXMLStringToDoc(iapDocXmlString);

	    if (logger.isDebugEnabled()){
 	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Transformed using " + "[" + "CFMToIAP.xslt" + "]" +
	    			" IAP XML " + "[" + XmlTransformer.transformSourceXmlDoc(iapDoc) +"]");
	    }

	    ResponseProcessor iapProcessor = new ResponseProcessor();
		iapProcessor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPRemoveDuplicatesHandler");
		iapProcessor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPAddRetrievalBlocksHandler");
		// The iapDoc object will now contain the full W3C XML
		iapProcessor.processResponse(connector, iapDoc);
	    
		String iapXml = XmlTransformer.transformSourceXmlDoc(iapDoc);
		
		if (iapXml == null) {
			throw new ExternalDataSourceRuntimeException("Failure parsing full transformed XML document"); 
		}
		// Serialize the XML into the return object
		StreamSource streamSource = new StreamSource(new ByteArrayInputStream(iapXml.getBytes(Constants.UTF8_CHARSET)));
		
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Number of Search Results [" + searchResults.size() + "]");
	    }
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Handler processed IAP XML " + "[" + iapXml + "]");
	    }

	    if (logger.isTraceEnabled()) {
	    	logger.trace(CLASS + "." + currentMethodName + " exit()");
	    }    
	    
	    return streamSource;
	}

    /**
     * MANDATORY: Performs a Network Context Search (get context around selected items).<p>
     * 
     * For each {@link ProvenanceGroup} the item details are retrieved, processed by the handlers and
     * transformed into IAP XML. A {@link ContextResultMapping} of the group id to the item ids found is
     * recorded for each group; when the same set of item ids has already been mapped, the group is mapped
     * to its own key instead. The transformed documents are merged into a single document.
     * 
     * @param provenanceGroups				A list of {@link ProvenanceGroup} identifying the selected items
     * @param limit							Maximum number of results, used to decide whether a mapping is complete
     * @param checkComplete					Whether the completeness of a mapping is checked against the limit
     * @return								{@link ExternalDataContextResults} a wrapper combining a {@link Source} with {@link ContextResultMapping}
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws XPathExpressionException 
     * @throws ParserConfigurationException 
     * @throws SAXException 
     * @throws IOException 
     * 
     * @see #searchByText(String)
     */
	@Override
	public ExternalDataContextResults getDataContext(Collection<ProvenanceGroup> provenanceGroups, int limit, boolean checkComplete)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, 
					SecurityException, IllegalArgumentException, NoSuchMethodException, 
					InvocationTargetException, XPathExpressionException, 
					ParserConfigurationException, SAXException, IOException {
		
		String currentMethodName = "getDataContext";
		
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + currentMethodName + " entry(" + limit + " : " + checkComplete + ")");
		}
		
		// Use a collection to store the context mappings information
		Collection<ContextResultMapping> contextMappings = new HashSet<ContextResultMapping>();
		
		// Remembers each item id collection already mapped, so a later group that yields an equal
		// collection is detected. Membership depends on the collection's equals and hashCode.
		Set<Collection<String>> mappedItemIdSets = new HashSet<Collection<String>>();
		
		// Use a document for the IAP XML
	    Document iapContextDoc = null;
		
		ResponseProcessor processor = new ResponseProcessor();
		// Only this path adds the sub type links and referenced types handlers, registered ahead
		// of the five handlers shared with the other searches.
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMSubTypeLinksHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMReferencedTypesHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMLegalNameHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMStereotypeLookupHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMCreateConstantElementsHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMCreateKeysHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMPartyTypeHandler");
		
		// Iterate over the provenance groups and get the details
		for (ProvenanceGroup group : provenanceGroups) {

			// Get the fact item associated with the provenance group
			FactSearchResult result = Helper.getFactItemFromProvenance(group);
			// Call the get item details method and retrieve the item as a {@link Document}
			Document item = itemRetrievalService.getItemDetails(result);
			
			if (item != null) {
				// Each group is stitched, processed and transformed on its own document, so that
				// its own IAP item ids can be read for the mapping.
				Document docItem = XML.stitchFactXMLs(null, item);
			    
			    if (logger.isDebugEnabled()){
			    	logger.debug(CLASS + "." + currentMethodName + 
				    			" Pre-Handler XML " + 
				    			"[" + XmlTransformer.transformSourceXmlDoc(docItem) + "]");
			    }
			    
			    // Process the REST response XML Document using the handler
			    processor.processResponse(connector, docItem);
			    
			    if (logger.isDebugEnabled()){
			    	logger.debug(CLASS + "." + currentMethodName + 
				    			" Post-Handler XML " + 
				    			"[" + XmlTransformer.transformSourceXmlDoc(docItem) + "]");
			    }
			    
			    // Transform the REST response XML into a IAP response XML
			    String iapDocXmlString = XmlTransformer.transformSourceXml("CFMToIAP.xslt", 
			    		XmlTransformer.transformSourceXmlDoc(docItem));
			    Document iapDoc = null;
			    iapDoc = XML.convertXMLStringToDoc(iapDocXmlString);

			    if (logger.isDebugEnabled()){
			    	logger.debug(CLASS + "." + currentMethodName + 
				    			" Transformed IAP XML " + 
				    			"[" + iapDocXmlString + "]");
			    }
			    
			    // Get the ids of all items in the transformed document
			    Collection<String> xmlItemIds = XML.getAllItemIds(iapDoc);
			    
			    // Determine if the mapping is complete by comparing the items returned vs the limit
			    boolean isComplete = Helper.isLinkedEntitesComplete(xmlItemIds.size(), limit, checkComplete);
			    
			    // If the same item ids have already been mapped, map this group to its own key instead
			    if (mappedItemIdSets.contains(xmlItemIds)) {
			    	// Remove the saved item ids and use the key item itself
			    	xmlItemIds.removeAll(xmlItemIds);
			    	// isComplete was already computed from the full id count before this
			    	// replacement. Example: a group whose transform yields the same 4 ids as an
			    	// earlier group is mapped to its single key, but its completeness is still
			    	// judged on 4.
			    	xmlItemIds.add(Helper.getKeyFromProvenance(group));
			    } else {
			    	// Stored only when new. The collection is not modified after being added,
			    	// which keeps its hash stable inside the set.
			    	mappedItemIdSets.add(xmlItemIds);
			    }

			    // Add this to the mappings
			    contextMappings.add(new ContextResultMapping(group.getId(), xmlItemIds,
			    		isComplete));
			    
				// Merge the new and the existing XML details
			    if (iapContextDoc == null) {
			    	// The first group's IAP document becomes the base. Later groups are merged
			    	// into it with stitchXMLs, the merge used at the IAP level, rather than
			    	// stitchFactXMLs.
			    	iapContextDoc = iapDoc;
			    } else {
			    	iapContextDoc = XML.stitchXMLs(iapContextDoc, iapDoc);
			    }
			}
		}
		
	    // Execute logic to iterate through the XML and removing any duplicates found as well as adding on any 
	    // required provenance data
	    ResponseProcessor iapProcessor = new ResponseProcessor();
		// Duplicates contributed by several groups are removed here, once, after all groups are
		// mapped. The mappings still hold the ids as found per group.
		iapProcessor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPRemoveDuplicatesHandler");
		iapProcessor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPAddRetrievalBlocksHandler");
		// The iapContextDoc object will now contain the full W3C XML
		iapProcessor.processResponse(connector, iapContextDoc);
	    
		String iapXml = XmlTransformer.transformSourceXmlDoc(iapContextDoc);
		
		if (iapXml == null) {
			throw new ExternalDataSourceRuntimeException("Failure parsing full transformed XML document"); 
		}
		// Serialize the XML into the return object
		StreamSource streamSource = new StreamSource(new ByteArrayInputStream(iapXml.getBytes(Constants.UTF8_CHARSET)));
		
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Context Item Groups [" + contextMappings.size() + "]");
	    }

	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Complete IAP XML [" + iapXml + "]");
	    }

	    if (logger.isTraceEnabled()) {
	    	logger.trace(CLASS + "." + currentMethodName + " exit()");
	    }
		
		return new ExternalDataContextResults(streamSource, contextMappings);
	}

	/**
     * MANDATORY: Retrieves the selected items from the data source and maps them to the
     * corresponding i2 Analyze data model entities.
	 * @param provenanceGroups				Selected items
	 * @return							A {@link Source} of the W3C XML representation of the data.
	 * @throws ClassNotFoundException 
	 * @throws IllegalAccessException 
	 * @throws SecurityException 
     * @throws InvocationTargetException 
     * @throws NoSuchMethodException 
     * @throws InstantiationException 
     * @throws IllegalArgumentException 
	 */
	@Override
	public Source getSelectedEntities(Collection<ProvenanceGroup> provenanceGroups) 
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException {
		String currentMethodName = "getSelectedEntities";
		
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + currentMethodName + " entry()");
		}
		
		Document doc = null;
		
		ResponseProcessor processor = new ResponseProcessor();
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMLegalNameHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMStereotypeLookupHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMCreateConstantElementsHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMCreateKeysHandler");
		processor.registerHandler("com.ibm.cf.daod.transform.handlers.CFMPartyTypeHandler");
		
		// Iterate over the provenance groups and get the details
		for (ProvenanceGroup group : provenanceGroups) {
			
			// Get the fact item associated with the provenance group
			FactSearchResult result = Helper.getFactItemFromProvenance(group);
			// Call the get item details method and retrieve the item as a {@link Document}
			Document item = itemRetrievalService.getItemDetails(result);
			
			// Selected items without details are left out of the result.
			if (item != null) {
			    
				// Merge the new and the existing XML details
				doc = XML.stitchFactXMLs(doc, item);
			}
		}
		
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Stitched REST responses XML " + 
	    			"[" + XmlTransformer.transformSourceXmlDoc(doc) + "]");
	    }
	    
	    // Process the merged REST response XML Document using the handler
	    processor.processResponse(connector, doc);
	    
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Handler processed REST response XML " + 
	    			"[" + XmlTransformer.transformSourceXmlDoc(doc) + "]");
	    }
	    
	    // Transform the REST response XML into a IAP response XML
	    // Called here against the doc object, this is the full representation of the entire document
	    String iapDocXmlString = XmlTransformer.transformSourceXml("CFMToIAP.xslt", 
	    		XmlTransformer.transformSourceXmlDoc(doc));
	    Document iapDoc = null;
	    iapDoc = XML.convertXMLStringToDoc(iapDocXmlString);

	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Transformed using " + "[" + "CFMToIAP.xslt" + "]" +
	    			" IAP XML " + "[" + XmlTransformer.transformSourceXmlDoc(iapDoc) +"]");
	    }
	    
	    // Execute logic to iterate through the XML and removing any duplicates found as well as adding on any 
	    // required provenance data
	    ResponseProcessor iapProcessor = new ResponseProcessor();
		iapProcessor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPRemoveDuplicatesHandler");
		iapProcessor.registerHandler("com.ibm.cf.daod.transform.handlers.IAPAddRetrievalBlocksHandler");
		// The iapDoc object will now contain the full W3C XML
		iapProcessor.processResponse(connector, iapDoc);
	    
		String iapXml = XmlTransformer.transformSourceXmlDoc(iapDoc);
		
		if (iapXml == null) {
			throw new ExternalDataSourceRuntimeException("Failure parsing full transformed XML document"); 
		}
		// Serialize the XML into the return object
		StreamSource streamSource = new StreamSource(new ByteArrayInputStream(iapXml.getBytes(Constants.UTF8_CHARSET)));
		
	    if (logger.isDebugEnabled()){
	    	logger.debug(CLASS + "." + currentMethodName + 
	    			" Handler processed IAP XML " + "[" + iapXml + "]");
	    }
	    
  	    if (logger.isTraceEnabled()) {
  	    	logger.trace(CLASS + "." + currentMethodName + " exit()");
  	    }
		
		return streamSource;
	}	
	
	 /**
     * OPTIONAL: Transforms the static sample xml data into the platform compatible XML.
     * @param daodSampleDataPathName The path to the static sample xml data.
     * @return {@link Source} a StreamSource of the document.
     */
    private Source transformSampleToPlatformCompatibleXML(String daodSampleDataPathName) {
    	String currentMethodName = "transformSampleToPlatformCompatibleXML";
	    if (logger.isTraceEnabled()) {
	    	logger.trace(CLASS + "." + currentMethodName + " entry(" + daodSampleDataPathName + ")");
	    }
	    
	    // Sample data goes through its own XSLT and skips the handlers, unlike the live search
	    // path.
	    String compatibleXml = XmlTransformer.transformSourceSystemXml("CounterFraud_FactStore.xslt", daodSampleDataPathName);
	    
	    if (logger.isTraceEnabled()) {
	    	logger.trace(CLASS + "." + currentMethodName + " exit(" + compatibleXml + ")");
	    }

	    // Serialize the XML into the return object
	    return new StreamSource(new ByteArrayInputStream(compatibleXml.getBytes(Constants.UTF8_CHARSET)));

    }

	/***
	 * This is a standard getter method for the {@link IItemRetrievalService} instance for this class.
	 */
	@Override
	public IItemRetrievalService getItemRetrievalService() {
		return itemRetrievalService;
	}

	/***
	 * This is a standard setter method for the {@link IItemRetrievalService} instance for this class.
	 */
	@Override
	public void setItemRetrievalService(
			IItemRetrievalService itemRetrievalService) {
		// The new service is used from the next search call onwards; the connector is left
		// unchanged.
		this.itemRetrievalService = itemRetrievalService;
	}
}
