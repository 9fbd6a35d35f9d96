package com.ibm.cf.daod.core;

import com.ibm.cf.daod.util.JSON;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The Item Retrieval Service Interface provides simple methods to search the fact store using the RESTful JSON
 * interface to return Objects to the calling method.
 * 
 */
public interface IItemRetrievalService {

    /** Copyright */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nPID 5725-P56\n\n" //$NON-NLS-1$
            + "(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
            + "disclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$

    /**
     * Get facts from the Fact Store based on the searchText.
     * 
     * @param searchText
     *            The text to search on
     * @param maxResults
     *            The maximum number of results to return
     * @return List of Fact Search Results
     * @throws UnsupportedEncodingException
     */
    public List<JSON.FactSearchResult> getItems(String searchText, int maxResults) throws UnsupportedEncodingException;

    /**
     * Get the details for a fact.
     * 
     * @param result
     *            JSON.FactSearchResult
     * @return Document containing details of the Fact Object
     */
    public Document getItemDetails(JSON.FactSearchResult result);

    /**
     * Perform a network search on the Fact Store.
     * 
     * @param jsonRequestString
     *            DAOD Network Search JSON Request String
     * @return List of Fact Search Results containing items and links
     */
    public List<JSON.FactSearchResult> networkSearch(String jsonRequestString);

}
