package com.ibm.cf.daod.core;

import com.garmetro.apollo.externaldata.edrs.ExternalDataContextResults;
import com.garmetro.apollo.externaldata.transport.ProvenanceGroup;

import java.util.Collection;

import javax.xml.transform.Source;

/**
 * The Search Engine Interface provides methods to access the fact store
 */
public interface ISearchEngine {

    /** Copyright */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nPID 5725-P56\n\n" //$NON-NLS-1$
            + "(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
            + "disclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$

    /**
     * Search the Fact Store on the search text.
     * 
     * @param searchText
     *            Search parameters
     * @return Source
     * @throws Exception
     */
    public Source searchByText(String searchText) throws Exception;

    /**
     * Perform a network search on the Fact Store.
     * 
     * @param jsonRequestString
     *            The JSON search request
     * @return Source
     * @throws Exception
     */
    public Source networkSearch(String jsonRequestString) throws Exception;

    /**
     * Get the associated entities of each of the entities within the context.
     * 
     * @param context
     *            The context of Provanence Groups to search on
     * @param maxSearchResultsLimit
     *            The maximum number of number of results regarded as acceptable by the caller
     * @param checkComplete
     *            Whether the completeness of a mapping is checked against the limit
     * 
     * @return ExternalDataContextResults containing the SearchTemplate and Source data
     * @throws Exception
     */
    public ExternalDataContextResults getDataContext(Collection<ProvenanceGroup> context, int maxSearchResultsLimit,
            boolean checkComplete) throws Exception;

    /**
     * Includes a graph which contains nodes for each of the entities specified by the provenance groups passed in. If
     * the connector cannot return the full set of entities, graph nodes will contain only partial details about the
     * entity (the minimum details for a node to be displayed).
     * 
     * @param provenanceGroups
     *            Details of the entities to be included in the Source graph.
     * 
     * @return Source containing the Graph data
     * @throws Exception
     */
    public Source getSelectedEntities(Collection<ProvenanceGroup> provenanceGroups) throws Exception;

    /**
     * @return the item retrieval service
     */
    public IItemRetrievalService getItemRetrievalService();

    /**
     * @param itemRetrievalService
     *            the item retrieval service to set
     */
    public void setItemRetrievalService(IItemRetrievalService itemRetrievalService);
}
