package com.ibm.cf.daod.transform.handlers;

import com.ibm.cf.daod.core.Constants;
import com.ibm.cf.daod.core.DAODConnector;
import com.ibm.cf.daod.util.Helper;
import com.ibm.cf.daod.util.XML;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// This class creates links between objects and their attributes/features.
public class CFMSubTypeLinksHandler implements ResponseHandler {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nPID 5725-P56\n\n(C) Copyright Example Vendor Ltd. "
			+ "2013, 2014  All Rights Reserved\n\nUS Government Users Restricted "
			+ "Rights - Use, duplication or\ndisclosure restricted by GSA ADP "
			+ "Schedule Contract with\nExample Vendor Ltd.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = CFMSubTypeLinksHandler.class.getName();

	/**
	 * For each subtype name, every matching element is copied with a key into a duplicate wrapper.
	 * A NONE-direction link to its object is built, and then the original element is removed from
	 * the document.
	 */
	@Override
	public void processResponse(DAODConnector cfmConnector, Document xmlDoc)
			throws Exception {
		String METHOD = "processResponse";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}

		for (String subType : Constants.SUBTYPES) {
			NodeList nList = xmlDoc.getElementsByTagName(subType);
			List<Node> toDelete = new ArrayList<Node>();
			// The count is taken once, so the loop covers only the elements found when the list
			// was first read.
			for (int i = 0, m = nList.getLength(); i < m; i++) {
				// Create a duplicate in subTypeContainer
				Node oldSubTypeNode = nList.item(i);
				Node subTypeContainer = XML.getContainerNode(xmlDoc,
						oldSubTypeNode);
				// The new key goes on the deep clone, not the original, so the original stays
				// unchanged until it is removed below.
				Node subTypeCopy = oldSubTypeNode.cloneNode(true);
				subTypeContainer.appendChild(subTypeCopy);
				// Get Object details
				Node objectNode = oldSubTypeNode.getParentNode()
						.getParentNode();

				// Create a key element for the duplicate SubType node.
				String subTypeKey = XML.getKey((Element) subTypeCopy,
						XML.getKey((Element) objectNode));
				// The object key comes from the grandparent, so each subtype element must sit
				// exactly two levels below its object.
				Element keyElement = xmlDoc.createElement("key");
				keyElement.setTextContent(subTypeKey);
				subTypeCopy.appendChild(keyElement);

				// Add to delete list
				toDelete.add(oldSubTypeNode);

				if (logger.isDebugEnabled()) {
					logger.debug(CLASS + "." + METHOD + " Moved subType ["
							+ subTypeCopy.getNodeName() + "]");
				}

				// Get the object name. This will also take into account if the
				// object is a party.
				String objectName = objectNode.getNodeName();
				if ("Party".equals(objectName)) {
					if (XML.isIndividual(objectNode)) {
						objectName = "Individual";
					} else {
						objectName = "Organization";
					}
				}

				// Create a new link element and a duplicate link element node
				Node linkNode = xmlDoc.createElement(Helper.getLinkName());
				Node linkContainer = XML.getContainerNode(xmlDoc,
						linkNode);
				linkContainer.appendChild(linkNode);

				if (logger.isDebugEnabled()) {
					logger.debug(CLASS + "." + METHOD + " Created link ["
							+ linkNode.getNodeName() + "]");
				}

				// Create the common element nodes.
				Element keyElementLink = xmlDoc.createElement("key");
				Element fromElement = xmlDoc.createElement("from");
				Element toElement = xmlDoc.createElement("to");
				Element directionElement = xmlDoc
						.createElement("direction");

				// Create the key element text for the new link
				// element.
				String objectKey = XML.getKey((Element) objectNode);
				// The key that sorts first as a string comes first, so a pair gives the same key
				// in either order. For example, object "P9" and subtype "A1" give "A1*P9".
				String linkKey = objectKey + "*" + subTypeKey;
				if (objectKey.compareTo(subTypeKey) > 0) {
					linkKey = subTypeKey + "*" + objectKey;
				}

				// Set the element values for the common nodes.
				keyElementLink.setTextContent(linkKey);
				// from always carries the object key and to the subtype key, whichever order the
				// link key uses.
				fromElement.setTextContent(objectKey);
				toElement.setTextContent(subTypeKey);
				directionElement.setTextContent("NONE");

				// Append the elements to the link node.
				linkNode.appendChild(keyElementLink);
				linkNode.appendChild(fromElement);
				linkNode.appendChild(toElement);
				linkNode.appendChild(directionElement);

				if (logger.isDebugEnabled()) {
					logger.debug(CLASS + "." + METHOD
							+ " Created link key [" + keyElementLink.getTextContent() + "]");
				}
			}

			// Remove the sub types from the document.
			for (Node node : toDelete) {
				// Removal waits until the loop ends because getElementsByTagName returns a live
				// list. Removing inside the loop would shift later indices and skip elements.
				node.getParentNode().removeChild(node);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}
	}
}
