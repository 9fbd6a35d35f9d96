/*
 * Translates coded values into display names using the lookup cache chosen by the connector's
 * current locale. Each node from XML.getNodesWithStereotype is read for its typeTable attribute,
 * and the table and the code are looked up together. The node keeps its code when the attribute is
 * empty or when the cache returns null or an empty name.
 */
package com.ibm.cf.daod.transform.handlers;

import com.ibm.cf.daod.core.CacheFactory;
import com.ibm.cf.daod.core.DAODConnector;
import com.ibm.cf.daod.core.ICache;
import com.ibm.cf.daod.util.XML;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Replaces the coded text of every node carrying a typeTable attribute with its name from
 * the locale's cache.
 */
public class CFMStereotypeLookupHandler implements ResponseHandler {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nPID 5725-P56\n\n(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = CFMStereotypeLookupHandler.class.getName();
	
	private static String TYPE_TABLE = "typeTable";

	@Override
	public void processResponse(DAODConnector connector, Document doc) throws Exception {
		final String METHOD_NAME = "processResponse";
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " entry()");
			
		// Retrieve cache for current locale
		ICache cache = CacheFactory.getInstance(connector.getLocaleProvider().get().toString());
		
		// Locate all nodes that have type tables
		NodeList nodes = XML.getNodesWithStereotype(doc);
		if (logger.isDebugEnabled())
			logger.debug(CLASS + "." + METHOD_NAME + " Found [" + nodes.getLength() + "] steroeotype nodes");
		
		// Walk each node and reference cache for name from code
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// getNamedItem returns null for a missing attribute, so each node handed back must
			// carry typeTable for getNodeValue not to throw.
			Node attr = node.getAttributes().getNamedItem(TYPE_TABLE);
			String typeTable = attr.getNodeValue();
			if (typeTable != null && !typeTable.isEmpty()) {
				// getTextContent joins the text of the node and all its descendants, and
				// setTextContent below replaces every child with a single text node.
				String code = node.getTextContent();
				String typeName = cache.getName(typeTable, code);
				if (typeName != null && !typeName.isEmpty()) {
					if (logger.isDebugEnabled())
						logger.debug(CLASS + "." + METHOD_NAME + " Replacing [" + node.getTextContent() + "] with [" + typeName + "]");
					node.setTextContent(typeName);
				}
			} else if (logger.isDebugEnabled())
				logger.debug(CLASS + "." + METHOD_NAME + " Skipping node as typeTable attribute is empty");
		}
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " exit()");
	}

}
