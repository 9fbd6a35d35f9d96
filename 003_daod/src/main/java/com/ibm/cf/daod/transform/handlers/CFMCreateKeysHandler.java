/*
 * Gives each entity two levels below the document root a key element whose text comes from
 * XML.getKey, unless the entity already holds one. The walk mirrors
 * CFMCreateConstantElementsHandler, going container by container and entity by entity.
 */
package com.ibm.cf.daod.transform.handlers;

import com.ibm.cf.daod.core.DAODConnector;
import com.ibm.cf.daod.util.XML;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CFMCreateKeysHandler implements ResponseHandler {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nPID 5725-P56\n\n(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = CFMCreateKeysHandler.class.getName();

	public static final String KEY = "key";

	@Override
	public void processResponse(DAODConnector connector, Document doc) throws Exception {
		final String METHOD_NAME = "processResponse";
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " entry()");

		// Walk each entity and add a key to it
		NodeList allContainers = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < allContainers.getLength(); i++) {
			NodeList typeNodes = allContainers.item(i).getChildNodes();
			for (int j = 0; j < typeNodes.getLength(); j++) {
				Node typeNode = typeNodes.item(j);
				// The cast requires each child of a container to be an Element; any other node
				// type, such as whitespace text, raises ClassCastException here.
				String key = XML.getKey((Element) typeNode);
				
				// Create key for entity
				// ======================
				// - Only when no key exists yet
				NodeList keyList = ((Element)typeNode).getElementsByTagName(KEY);
				if (keyList.getLength() == 0) {
					Element keyElement = doc.createElement(KEY);
					keyElement.setTextContent(key);
					typeNode.appendChild(keyElement);
				}
				
				if (logger.isDebugEnabled())
					logger.debug(CLASS + "." + METHOD_NAME + " Created key [" + key+ "]");
			}
		}
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " exit()");
	}
}
