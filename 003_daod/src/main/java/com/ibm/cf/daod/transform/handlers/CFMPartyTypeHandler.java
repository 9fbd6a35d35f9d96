package com.ibm.cf.daod.transform.handlers;

import com.ibm.cf.daod.core.DAODConnector;
import com.ibm.cf.daod.util.XML;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Renames each Party to Individual or Organization, puts a deep copy of it into the container from
 * XML.getContainerNode, then deletes the original Party and its former parent.
 */
public class CFMPartyTypeHandler implements ResponseHandler {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nPID 5725-P56\n\n(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = CFMPartyTypeHandler.class.getName();

	@Override
	public void processResponse(DAODConnector connector, Document doc) throws Exception {
		final String METHOD_NAME = "processResponse";
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " entry()");
		
		// Locate all Party nodes, rename them to Individual or Organization 
		// and re-parent them under their duplicity container
		NodeList allParties = doc.getDocumentElement().getElementsByTagName("Party");
		List<Node> toDelete = new ArrayList<Node>();
		List<Node> movers = new ArrayList<Node>();
		int length = allParties.getLength();
		if (logger.isDebugEnabled())
			logger.debug(CLASS + "." + METHOD_NAME + " Found [" + length + "] Party nodes to move");
		// A renamed node leaves the live list, so the Parties are copied out before any renaming
		List<Node> parties = new ArrayList<Node>();
		for (int i = 0; i < length; i++)
			parties.add(allParties.item(i));
		for (int i = 0; i < length; i++) {
			Node party = parties.get(i);
			// Parents are queued for deletion before anything moves, so the original containers
			// are removed as well as the Parties.
			toDelete.add(party.getParentNode());
			if (party.getNodeName().equals("Party")) {
				if (XML.isIndividual(party))
					doc.renameNode(party, null, "Individual");
				else
					doc.renameNode(party, null, "Organization");
				if (logger.isDebugEnabled())
					logger.debug(CLASS + "." + METHOD_NAME + " Renamed node [" + "Party" + "] to [" + party.getNodeName() + "]");
				movers.add(party);
			}
		}
		for (Node party: movers){
			// Called after renaming, so the helper receives the node under its Individual or
			// Organization name.
			Node parent = XML.getContainerNode(doc, party);
			// A deep clone is appended rather than the node itself, so the original stays where it
			// is until the last loop removes it through toDelete.
			Node partyCopy = party.cloneNode(true);
			parent.appendChild(partyCopy);
			toDelete.add(party);
			if (logger.isDebugEnabled())
				logger.debug(CLASS + "." + METHOD_NAME + " Moved node [" + partyCopy.getNodeName() + "] to [" + partyCopy.getParentNode().getNodeName() + "]");
		}
		for(Node parent: toDelete) {
			// A parent shared by several Parties is queued once for each of them. After its first
			// removal it has no parent, so later entries for it are skipped.
			if (parent.getParentNode() != null) {
				parent.getParentNode().removeChild(parent);
				if (logger.isDebugEnabled())
					logger.debug(CLASS + "." + METHOD_NAME + " Deleted node [" + parent.getNodeName() + "]");
			}
		}
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " exit()");
	}

}
