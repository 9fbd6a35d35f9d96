/*
 * Removes repeated entries from a response document by their key text. The first entry carrying a
 * given key is kept and each later one with the same key is detached from its parent. Keys come
 * from XML.getAllKeyNodes, and the entry removed is the element six levels above the key element.
 */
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

public class IAPRemoveDuplicatesHandler implements ResponseHandler {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nPID 5725-P56\n\n(C) Copyright Example Vendor Ltd. "
			+ "2013, 2014  All Rights Reserved\n\nUS Government Users Restricted "
			+ "Rights - Use, duplication or\ndisclosure restricted by GSA ADP "
			+ "Schedule Contract with\nExample Vendor Ltd.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = IAPRemoveDuplicatesHandler.class.getName();

	@Override
	public void processResponse(DAODConnector iapConnector, Document xmlDoc)
			throws Exception {
		String METHOD = "processResponse";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}

		// Keys seen so far; contains is a linear scan, so the cost grows with the square of the
		// number of keys.
		List<String> keyList = new ArrayList<String>();

		NodeList keyElementNodes = XML.getAllKeyNodes(xmlDoc);
		for (int i = 0; i < keyElementNodes.getLength(); i++) {
			// Each key element must have a child node holding the key text, because getFirstChild
			// is dereferenced directly.
			String keyValue = keyElementNodes.item(i).getFirstChild()
					.getNodeValue();
			if (keyList.contains(keyValue)) {
				// Remove duplicate.
				Node parent = keyElementNodes.item(i).getParentNode()
						.getParentNode().getParentNode().getParentNode()
						.getParentNode().getParentNode();
				parent.getParentNode().removeChild(parent);

				if (logger.isDebugEnabled()) {
					logger.debug(CLASS + "." + METHOD
							+ " Removed duplicate entry ["
							+ parent.getNodeName() + "][" + keyValue + "]");
				}
			} else {
				keyList.add(keyValue);
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
	}
}
