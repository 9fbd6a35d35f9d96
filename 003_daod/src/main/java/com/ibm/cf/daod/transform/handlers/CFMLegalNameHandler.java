/*
 * Lifts each legal name out of a Party's Names list into a legalName element appended directly to
 * that Party, and removes the Name it came from. Parties are found at any depth below the root,
 * and only the first Names element of each is examined. A Name qualifies when the first Type
 * element inside it has text exactly equal to legal, compared case-sensitively.
 */
package com.ibm.cf.daod.transform.handlers;

import com.ibm.cf.daod.core.DAODConnector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CFMLegalNameHandler implements ResponseHandler {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nPID 5725-P56\n\n(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = CFMLegalNameHandler.class.getName();
	
	private static String LEGAL_NAME = "legalName";
	private static String NAMES = "Names";
	private static String NAME = "Name";
	private static String TYPE = "Type";
	private static String TEXT = "Text";
	private static String LEGAL = "legal";

	@Override
	public void processResponse(DAODConnector connector, Document doc) throws Exception {
		final String METHOD_NAME = "processResponse";
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " entry()");
		
		// Walk each Party and move its legal name into a legalName node
		NodeList persons = doc.getDocumentElement().getElementsByTagName("Party");
		for (int i = 0; i < persons.getLength(); i++) {
			Node person = persons.item(i);
			
			// item(0) returns null when the Party has no Names descendant, and the next check
			// turns that into a skip.
			Node names = ((Element) person).getElementsByTagName(NAMES).item(0);
			if (names != null) {
				NodeList nameList = ((Element) names).getElementsByTagName(NAME);
				for (int k = 0; k < nameList.getLength(); k++) {
					Node nameNode = nameList.item(k);
					NodeList type = ((Element) nameNode).getElementsByTagName(TYPE);
					if (type.item(0) != null && type.item(0).getTextContent().equals(LEGAL)) {
						// A legal Name must hold a Text element; the text of the first one,
						// including any nested text, becomes the legalName value. Several legal
						// Names under one Party yield several legalName elements.
						String text = ((Element) nameNode).getElementsByTagName(TEXT).item(0).getTextContent();
						Element element = doc.createElement(LEGAL_NAME);
						element.setTextContent(text);
						person.appendChild(element);
						if (logger.isDebugEnabled())
							logger.debug(CLASS + "." + METHOD_NAME + " Created node [" + element.getNodeName() + "=" + element.getTextContent() + "]");
						nameNode.getParentNode().removeChild(nameNode);
						// The live list has shrunk, so the next Name is now at index k
						k--;
					}
				}
			}
		}

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " exit()");
	}

}
