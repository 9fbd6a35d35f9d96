package com.ibm.cf.daod.core;

import com.garmetro.apollo.externaldata.ExternalDataSourceRuntimeException;
import com.ibm.cf.daod.util.Helper;
import com.ibm.cf.daod.util.JSON;
import com.ibm.cf.daod.util.XML;
import com.ibm.cf.daod.ws.WebServicesClient;
import com.ibm.icu.text.MessageFormat;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * The RESTItemRetrievalService class conforms to the IItemRetrievalService interface, it uses the RESTful JSON
 * interface to return items to the calling method.
 * 
 */
public final class RESTItemRetrievalService implements IItemRetrievalService {

    /** Copyright */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nPID 5725-P56\n\n" //$NON-NLS-1$
            + "(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
            + "disclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$

    /** Logger */
    private static Logger logger = LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger"); //$NON-NLS-1$
    /** ClassName */
    private static String CLASS = RESTItemRetrievalService.class.getName();

    /** The URL to the CFM REST service */
    private static String wsURL;
    /** The HTTP Headers */
    private static Map<String, String> headers;

    /**
     * Obtain the service URL and the authentication headers once.
     */
    public void init() {
        // Get the URL to CFM
        if (wsURL == null) {
            // Both values are static and are loaded only while null, so the first successful load
            // serves every instance. A null result is retried on the next call.
            wsURL = Helper.obtainWsURL();
        }
        if (wsURL == null) {
            throw new ExternalDataSourceRuntimeException("Unable to obtain CFM REST URL");
        }
        // Get the Authentication Token
        if (headers == null) {
            // Once set, the headers are never reloaded by this class for as long as the class
            // stays loaded.
            headers = Helper.obtainAuthHeaders();
        }
        if (headers == null) {
            throw new ExternalDataSourceRuntimeException("Failed to retrieve authentication headers");
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<JSON.FactSearchResult> getItems(String searchText, int maxResults) throws UnsupportedEncodingException {

        final String METHOD = "getItems"; //$NON-NLS-1$
        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " entry(" + searchText + ")");
        }

        // call init to ensure that we have security tokens
        init();

        // Place to store results
        List<JSON.FactSearchResult> allMochaEntities = new ArrayList<JSON.FactSearchResult>();

        /*
         * Check wildcard has been added to beginning and end of search text
         */
        if (searchText == null) {
            // A null search becomes "*", matching all facts up to maxResults.
            searchText = Constants.DAOD_WILDCARD;
        } else {
            // add ony if there is not one
            if (!searchText.endsWith(Constants.DAOD_WILDCARD)) {
                // The text is wrapped in wildcards without doubling them. For example, "smith"
                // becomes "*smith*", "*smith" becomes "*smith*", and "*" stays "*". An empty
                // string becomes "*" because the second check then finds a leading wildcard.
                searchText += Constants.DAOD_WILDCARD;
            }
            // add ony if there is not one
            if (!searchText.startsWith(Constants.DAOD_WILDCARD)) {
                searchText = Constants.DAOD_WILDCARD + searchText;
            }
        }

        // Build the JSON Request string
        String jsonRequestString = JSON.generateSearchRequestJSON(searchText, 0, maxResults, false);

        if (logger.isDebugEnabled()) {
            logger.debug(CLASS + "." + METHOD + " Built Search All request [" + jsonRequestString + "]");
        }

        /*
         * 1. Make REST call to CFM to search on text Requires JSON String containing search parameters
         */
        String requestUrl = MessageFormat.format(Constants.DAOD_WS_SEARCHALL, wsURL, Constants.DAOD_FACT_URI);

        if (logger.isDebugEnabled()) {
            logger.debug(CLASS + "." + METHOD + " DAOD Search All URL [" + requestUrl + "]");
        }
        // Submit Search All Request
        String ans = WebServicesClient.wsCallPOST(requestUrl, headers, jsonRequestString);

        // A null reply is treated as a failed call and ends the search with an exception.
        if (ans == null) {
            throw new ExternalDataSourceRuntimeException("Failure calling REST POST service");
        }

        if (logger.isDebugEnabled()) {
            logger.debug(CLASS + "." + METHOD + " DAOD Search Result [" + ans + "]");
        }

        // Parse the results
        allMochaEntities = JSON.parseGlobalSearchResponseJSON(ans);

        // The parser's null return is read as "too many results". The message names the property
        // and file that set the limit.
        if (allMochaEntities == null) {
            throw new ExternalDataSourceRuntimeException(
                    "The maximum number of search results has been exceeded, refine your search terms or increase "
                            + Constants.PROP_MAX_RESULTS + " in " + Constants.PROP_FILE_NAME + ".");
        }

        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " exit()");
        }

        return allMochaEntities;
    }

    /** {@inheritDoc} */
    @Override
    public Document getItemDetails(JSON.FactSearchResult result) {

        final String METHOD = "getItemDetails"; //$NON-NLS-1$
        if (logger.isTraceEnabled()) {
            logger.trace(
                    CLASS + "." + METHOD + " entry(" + result.getItemType() + " : " + result.getItemId() + result.getItemSysId() + ")");
        }

        // Ensure we have auth headers
        init();

        // The type is lowercased first, and every mapped value below is lowercase, so the URL path
        // always uses lowercase type names. The mappings do not chain; each input matches at most
        // one rule.
        String type = result.getItemType().toLowerCase();

        if (type.equalsIgnoreCase(Constants.TYPE_PHYSICALOBJECT)) {
            type = Constants.TYPE_PHYSICAL_OBJECT.toLowerCase();
        }
        if (type.equalsIgnoreCase(Constants.TYPE_STREETADDRESS)) {
            type = Constants.TYPE_ADDRESS.toLowerCase();
        }
        if (type.equalsIgnoreCase(Constants.TYPE_INDIVIDUAL) || type.equalsIgnoreCase(Constants.TYPE_ORGANIZATION)) {
            type = Constants.TYPE_PARTY.toLowerCase();
        }

        // Types the fact store cannot serve give null rather than an exception, so callers must
        // handle a null Document.
        if (!Helper.isSupportedSearchType(type)) {
            if (logger.isDebugEnabled()) {
                logger.debug(CLASS + "." + METHOD + " Fact type [" + type + "] cannot be retrieved from fact store so skipping");
            }
            return null;
        }

        // The string representation of the object in the mocha store
        String ans = null;

        /*
         * 1. Make REST call to CFM to retrieve details of the fact
         */
        String requestUrl = null;
        // wsURL and the service path are joined with no separator, so wsURL must end with "/". A
        // case resolves to wsURL + "CounterFraud_SVC/jaxrs/fact/case/<id>". Other types add a
        // trailing "/<systemId>" segment.
        if (type.equals(Constants.TYPE_CASE.toLowerCase())) {
            requestUrl = MessageFormat.format(Constants.DAOD_CASE_WS_TYPE, wsURL, Constants.DAOD_FACT_URI, type,
                    result.getItemId());
        } else {
            requestUrl = MessageFormat.format(Constants.DAOD_WS_TYPE, wsURL, Constants.DAOD_FACT_URI, type,
                    result.getItemId(), result.getItemSysId());
        }

        if (logger.isDebugEnabled()) {
            logger.debug(CLASS + "." + METHOD + " Requesting type [" + type + " {id=" + result.getItemId()
                    + ",systemId=" + result.getItemSysId() + ",url=" + requestUrl + "}]");
        }

        // Get Value
        ans = WebServicesClient.wsCallGET(requestUrl, headers);

        // A null reply from the GET call is treated as a failed call.
        if (ans == null) {
            throw new ExternalDataSourceRuntimeException("Failure calling REST GET service");
        }

        if (logger.isDebugEnabled()) {
            logger.debug(CLASS + "." + METHOD + " Retrieved type from CFM [" + type + " {" + ans + "}]");
        }

        // XML that cannot be parsed into a Document is reported as a failure rather than returned
        // as null.
        Document details = XML.convertXMLStringToDoc(ans);

        if (details == null) {
            throw new ExternalDataSourceRuntimeException("Failed to convert Fact Object XML to Document");
        }

        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " exit()");
        }

        return details;
    }

    /** {@inheritDoc} */
    @Override
    public List<JSON.FactSearchResult> networkSearch(String jsonRequestString) {

        final String METHOD = "networkSearch"; //$NON-NLS-1$
        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " entry()");
        }

        // Ensure tokens exist
        init();

        /*
         * 1. Make REST call to CFM to perform a network search Requires JSON String containing search parameters
         */
        String requestUrl = MessageFormat.format(Constants.DAOD_WS_NETWORKSEARCH, wsURL, Constants.DAOD_FACT_URI);

        if (logger.isDebugEnabled()) {
            logger.debug(CLASS + "." + METHOD + " DAOD Network Search URL [" + requestUrl + "]");
        }

        // Submit Network Search Request
        String ans = WebServicesClient.wsCallPOST(requestUrl, headers, jsonRequestString);

        if (ans == null) {
            throw new ExternalDataSourceRuntimeException("Failure calling REST Network Search service");
        }

        if (logger.isDebugEnabled()) {
            logger.debug(CLASS + "." + METHOD + " Network Search Results [" + ans + "]");
        }

        // Parse the results
        List<JSON.FactSearchResult> allMochaEntities = new ArrayList<JSON.FactSearchResult>();
        allMochaEntities = JSON.parseNetworkSearchResponseJSON(ans);

        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " exit()");
        }

        return allMochaEntities;
    }

}
