/*
 * Adapts external-data requests to a search engine that this connector builds once in its
 * constructor and keeps for every call. The text, dumbbell and network searches each turn their
 * inputs into a JSON request string and send it to the engine's network search. The context and
 * latest-items calls pass the provenance groups straight to the engine. Each delegating method
 * logs entry and exit at trace level. Each one turns any failure into an
 * ExternalDataSourceRuntimeException whose message is the full stack trace. Expand is not
 * supported, and full-text search is routed through search.
 */
package com.ibm.cf.daod.core;

import com.google.inject.Inject;
import com.garmetro.apollo.externaldata.ExternalDataSourceRuntimeException;
import com.garmetro.apollo.externaldata.adapter.IExternalDataAdapter;
import com.garmetro.apollo.externaldata.edrs.ExternalDataContextResults;
import com.garmetro.apollo.externaldata.edrs.IExternalDataItemRetriever;
import com.garmetro.apollo.externaldata.transport.ProvenanceGroup;
import com.garmetro.apollo.networksearchservice.transport.NetworkSearchNodeList;
import com.garmetro.apollo.searchservice.transport.FilterInfoList;
import com.garmetro.apollo.searchservice.transport.ItemTypeIdList;
import com.garmetro.apollo.searchservice.transport.SearchNode;
import com.garmetro.apollo.searchservice.transport.SetInfo;
import com.garmetro.apollo.service.IClientLocaleProvider;
import com.ibm.cf.daod.util.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.Source;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * DAODConnector is the implementation of the External Data Adapter Interface for the
 * DAOD Connector.
 * 
 */
public class DAODConnector implements IExternalDataAdapter, IExternalDataItemRetriever {
    /** Copyright */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nPID 5725-P56\n\n" //$NON-NLS-1$
            + "(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
            + "disclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$
    /** Logger */
    private static Logger logger = LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger"); //$NON-NLS-1$
    /** ClassName */
    private static String CLASS = DAODConnector.class.getName();

    /** The locale */
    private IClientLocaleProvider localeProvider;
    /** The search engine used */
    private ISearchEngine searchEngine;

    /**
     * Constructor.
     * 
     * @param localeProvider
     *            The locale provider.
     */
    @Inject
    public DAODConnector(IClientLocaleProvider localeProvider) {

        this.localeProvider = localeProvider;
        // The engine is created here rather than injected, wired back to this connector and to a
        // new REST retrieval service, so every call on this instance shares that one engine.
        this.searchEngine = new CFDBSearchEngine(this, new RESTItemRetrievalService());
    }

    /**
     * Wraps the filters and item types in a single SearchNode and sends it as the first node
     * alongside the search text; the second and third nodes are null.
     */
    @Override
    public Source search(String searchExpression, SetInfo setInfo, ItemTypeIdList itemTypeIds,
            FilterInfoList filterInfos) {

        String METHOD = "search";

        try {
            if (logger.isTraceEnabled()) {
                logger.trace(CLASS + "." + METHOD + " entry()");
            }

            SearchNode searchNode = new SearchNode();
            searchNode.setFilterInfos(filterInfos);
            searchNode.setItemTypeIds(itemTypeIds);

            // The property-search JSON object is serialised to a string and sent through the
            // engine's network search, not its text search.
            return searchEngine.networkSearch(
                    JSON.buildPropertySearchJSONRequest(searchExpression, searchNode, null, null).toString());

        } catch (Exception ex) {
            // Writes the stack trace into a string so the whole trace becomes the thrown
            // exception's message; it is logged only when debug is on, but the exception is thrown
            // either way.
            StringWriter strWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(strWriter);
            ex.printStackTrace(writer);

            if (logger.isDebugEnabled()) {
                logger.debug(CLASS + "." + METHOD + " Caught exception [" + strWriter.toString() + "]");
            }

            throw new ExternalDataSourceRuntimeException(strWriter.toString());
        } finally {
            if (logger.isTraceEnabled()) {
                logger.trace(CLASS + "." + METHOD + " exit()");
            }
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public ExternalDataContextResults getContext(Collection<ProvenanceGroup> provenanceGroups, int limit,
            boolean expandContext) {

        // Logs the limit and the expand flag on entry, so a trace shows the arguments sent to the
        // engine.
        String METHOD = "getContext";
        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " entry(" + limit + " : " + expandContext + ")");
        }

        // Any exception here is wrapped in a new ExternalDataSourceRuntimeException, even one that
        // already has that type, so the original message ends up inside the stack-trace text.
        try {
            // expandContext is passed as the engine's checkComplete argument.
            return searchEngine.getDataContext(provenanceGroups, limit, expandContext);

        } catch (Exception ex) {

            StringWriter strWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(strWriter);
            ex.printStackTrace(writer);

            if (logger.isDebugEnabled()) {
                logger.debug(CLASS + "." + METHOD + " Caught exception [" + strWriter.toString() + "]");
            }

            throw new ExternalDataSourceRuntimeException(strWriter.toString());
        } finally {
            if (logger.isTraceEnabled()) {
                logger.trace(CLASS + "." + METHOD + " exit()");
            }
        }
    }

    /**
     * Returns the engine's graph of the selected entities for the given provenance groups;
     * failures are wrapped the same way as in the other calls.
     */
    @SuppressWarnings("javadoc")
    @Override
    public Source getLatestItems(Collection<ProvenanceGroup> provenanceGroups) {

        String METHOD = "getLatestItems";
        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " entry()");
        }

        try {
            return searchEngine.getSelectedEntities(provenanceGroups);

        } catch (Exception ex) {

            StringWriter strWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(strWriter);
            ex.printStackTrace(writer);

            if (logger.isDebugEnabled()) {
                logger.debug(CLASS + "." + METHOD + " Caught exception [" + strWriter.toString() + "]");
            }

            throw new ExternalDataSourceRuntimeException(strWriter.toString());
        } finally {
            if (logger.isTraceEnabled()) {
                logger.trace(CLASS + "." + METHOD + " exit()");
            }
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public javax.xml.transform.Source networkSearch(NetworkSearchNodeList searchNodeList) {

        String METHOD = "networkSearch";
        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " entry()");
        }

        try {
            // The node list is converted to the network-search JSON format, which differs from the
            // property-search format that search and dumbbellSearch use.
            return searchEngine.networkSearch(JSON.buildNetworkSearchJSONRequest(searchNodeList).toString());

        } catch (Exception ex) {
            StringWriter strWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(strWriter);
            ex.printStackTrace(writer);

            if (logger.isDebugEnabled()) {
                logger.debug(CLASS + "." + METHOD + " Caught exception [" + strWriter.toString() + "]");
            }
            // Unlike the other entry points, an ExternalDataSourceRuntimeException raised by the
            // engine or the JSON builder is rethrown unchanged, keeping its own message; only
            // other exception types are wrapped with the stack trace.
            if (ex instanceof ExternalDataSourceRuntimeException) {
                throw (ExternalDataSourceRuntimeException) ex;
            } else {
                throw new ExternalDataSourceRuntimeException(strWriter.toString());
            }
        } finally {
            if (logger.isTraceEnabled()) {
                logger.trace(CLASS + "." + METHOD + " exit()");
            }
        }
    }

    @Override
    public Source dumbbellSearch(SearchNode searchNode1, SearchNode searchNode2, SearchNode searchNode3) {

        String METHOD = "dumbbellSearch";
        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " entry()");
        }

        try {
            // Sends the three nodes in order with a null search expression, through the same
            // request builder that search uses.
            return searchEngine.networkSearch(
                    JSON.buildPropertySearchJSONRequest(null, searchNode1, searchNode2, searchNode3).toString());

        } catch (Exception ex) {
            StringWriter strWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(strWriter);
            ex.printStackTrace(writer);

            if (logger.isDebugEnabled()) {
                logger.debug(CLASS + "." + METHOD + " Caught exception [" + strWriter.toString() + "]");
            }

            throw new ExternalDataSourceRuntimeException(strWriter.toString());
        } finally {
            if (logger.isTraceEnabled()) {
                logger.trace(CLASS + "." + METHOD + " exit()");
            }
        }
    }

    @Override
    public Source expand(List<String> itemIds, List<String> filterTypes, List<String> itemTypes, int depth,
            boolean branchDirectionWith) {
        // Throws directly, outside any try block, so callers receive UnsupportedOperationException
        // instead of ExternalDataSourceRuntimeException.
        throw new UnsupportedOperationException(Constants.NOT_SUPPORTED);
    }

    /**
     * {@inheritDoc} This delegates to search.
     */

    @Override
    public Source fullTextSearch(String searchExpression) {
        // Passing null for the set info, item types and filters means search builds a SearchNode
        // with null filters and item types.
        return search(searchExpression, null, null, null);
    }

    /**
     * @return the localeProvider
     */
    public IClientLocaleProvider getLocaleProvider() {
        return localeProvider;
    }

    /**
     * @return the searchEngine
     */
    public ISearchEngine getSearchEngine() {
        // Returns the instance built in the constructor, so any change made through it, such as a
        // new retrieval service, affects all later calls on this connector.
        return searchEngine;
    }
}
