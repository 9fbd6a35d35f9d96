/*
 * Inserts an empty RetrievalBlocks element as the first child of each ns1:CardProvenance element
 * that does not already start with one, changing the response document in place. New elements are
 * only added inside the matched nodes, so the list of CardProvenance nodes being walked keeps the
 * same length during the loop.
 */
package com.ibm.cf.daod.transform.handlers;

import com.ibm.cf.daod.core.DAODConnector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IAPAddRetrievalBlocksHandler implements ResponseHandler {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nPID 5725-P56\n\n(C) Copyright Example Vendor Ltd. "
			+ "2013, 2014  All Rights Reserved\n\nUS Government Users Restricted "
			+ "Rights - Use, duplication or\ndisclosure restricted by GSA ADP "
			+ "Schedule Contract with\nExample Vendor Ltd.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = IAPAddRetrievalBlocksHandler.class.getName();

	/**
	 * Matched as written, prefix included, because getElementsByTagName compares the qualified tag
	 * name, so the same element under another prefix is not found.
	 */
	public static final String CARDPROVENANCE = "ns1:CardProvenance";
	public static final String RETRIEVALBLOCKS = "RetrievalBlocks";

	@Override
	public void processResponse(DAODConnector iapConnector, Document xmlDoc)
			throws Exception {
		String METHOD = "processResponse";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}

		NodeList cardProvenanceNodes = xmlDoc
				.getElementsByTagName(CARDPROVENANCE);
		for (int i = 0; i < cardProvenanceNodes.getLength(); i++) {
			Node cardProvenanceNode = cardProvenanceNodes.item(i);
			// Insertion happens only when the first child is not RetrievalBlocks, so a second run
			// adds nothing. A leading whitespace text node does not count as RetrievalBlocks, and
			// a CardProvenance with no children gets RetrievalBlocks as its only child.
			if (cardProvenanceNode.getFirstChild() == null
					|| !RETRIEVALBLOCKS.equals(cardProvenanceNode.getFirstChild()
					.getNodeName())) {
				// insertBefore with a null reference child appends, so an empty CardProvenance
				// still gets the new element.
				cardProvenanceNode.insertBefore(
						xmlDoc.createElement(RETRIEVALBLOCKS),
						cardProvenanceNode.getFirstChild());
			}

			if (logger.isDebugEnabled()) {
				// Logs the name of the third ancestor of CardProvenance, so each CardProvenance
				// must sit at least that deep for this call to succeed.
				logger.debug(CLASS + "." + METHOD + " Added RetrievalBlocks to ["
						+ cardProvenanceNode.getParentNode().getParentNode()
								.getParentNode().getNodeName() + "]");
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
	}
}
