/*
 * Appends four fixed child elements, strength, version, type and securityTag, to each entity two
 * levels below the document root, leaving existing content in place. Each child of the root is
 * treated as a container and each child of a container as an entity. Nothing is read from the
 * entities, so running the handler twice on one document appends a second set of the four
 * elements.
 */
package com.ibm.cf.daod.transform.handlers;

import com.ibm.cf.daod.core.DAODConnector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CFMCreateConstantElementsHandler implements ResponseHandler {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nPID 5725-P56\n\n(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = CFMCreateConstantElementsHandler.class.getName();

	/**
	 * These are the element names of the constant children; TYPE here is the lowercase type
	 * element, not the capitalised Type tag that CFMLegalNameHandler reads.
	 */
	public static final String DIRECTION = "direction";
	public static final String STRENGTH = "strength";
	public static final String VERSION = "version";
	public static final String TYPE = "type";
	public static final String SECURITYTAG = "securityTag";

	@Override
	public void processResponse(DAODConnector connector, Document doc) throws Exception {
		final String METHOD_NAME = "processResponse";
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " entry()");

		// Walk each entity and append the constant elements to it
		NodeList allContainers = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < allContainers.getLength(); i++) {
			NodeList typeNodes = allContainers.item(i).getChildNodes();
			// Neither live list shifts while the loops run, because new elements go under the
			// entity itself, not under the root or the container, so the indices i and j stay
			// valid.
			for (int j = 0; j < typeNodes.getLength(); j++) {
				Node typeNode = typeNodes.item(j);

				// Under the DOM rules, appendChild on a node that cannot hold children, such as a
				// text node, raises a DOMException, so every child of a container must be an
				// element for the walk to finish.
				Element strengthElement = doc.createElement(STRENGTH);
				strengthElement.setTextContent("Confirmed");
				typeNode.appendChild(strengthElement);
				if (logger.isDebugEnabled())
					logger.debug(CLASS + "." + METHOD_NAME + " Created node [" + strengthElement.getNodeName() + "=" + strengthElement.getTextContent() + "]");

				Element versionElement = doc.createElement(VERSION);
				versionElement.setTextContent("1");
				typeNode.appendChild(versionElement);
				if (logger.isDebugEnabled())
					logger.debug(CLASS + "." + METHOD_NAME + " Created node [" + versionElement.getNodeName() + "=" + versionElement.getTextContent() + "]");

				Element typeElement = doc.createElement(TYPE);
				typeElement.setTextContent("CounterFraud Fact Store");
				typeNode.appendChild(typeElement);
				if (logger.isDebugEnabled())
					logger.debug(CLASS + "." + METHOD_NAME + " Created node [" + typeElement.getNodeName() + "=" + typeElement.getTextContent() + "]");

				Element securityTagElement = doc.createElement(SECURITYTAG);
				// This identifier string is the same for every entity in every response.
				securityTagElement.setTextContent("d3cdf9a0-1164-11e3-8ffd-0800200a6789");
				typeNode.appendChild(securityTagElement);
				if (logger.isDebugEnabled())
					logger.debug(CLASS + "." + METHOD_NAME + " Created node [" + securityTagElement.getNodeName() + "=" + securityTagElement.getTextContent() + "]");
			}
		}
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " exit()");
	}

}
