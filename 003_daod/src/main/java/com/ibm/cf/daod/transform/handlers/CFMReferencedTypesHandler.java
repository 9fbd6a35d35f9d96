package com.ibm.cf.daod.transform.handlers;

import com.garmetro.apollo.externaldata.ExternalDataSourceRuntimeException;
import com.ibm.cf.daod.core.Constants;
import com.ibm.cf.daod.core.DAODConnector;
import com.ibm.cf.daod.types.CFMReferencedTypesLibrary;
import com.ibm.cf.daod.util.Helper;
import com.ibm.cf.daod.util.JSON;
import com.ibm.cf.daod.util.XML;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Resolves the reference nodes named in Constants.REFTYPES. For each one it retrieves the
 * referenced entity, links the referring entity to it in this document, and finally merges all
 * retrieved entities into the document.
 */
public class CFMReferencedTypesHandler implements ResponseHandler {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nPID 5725-P56\n\n(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = CFMReferencedTypesHandler.class.getName();

	@Override
	public void processResponse(DAODConnector connector, Document doc) throws Exception {
		final String METHOD_NAME = "processResponse";
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " entry()");
		
		// List of entities to stitch into current document
		List<Document> entities = new ArrayList<Document>();
		
		// Locate all referenced types defined in Constants.REFTYPES array
		for (String referencedTypeNode: Constants.REFTYPES) {
			NodeList referencedTypes = doc.getElementsByTagName(referencedTypeNode);
			for (int i = 0; i < referencedTypes.getLength(); i++) {
				Node referencedTypeNode1 = referencedTypes.item(i);
				// && binds tighter than ||, so each line is a separate skip rule. Card and
				// StreetAddress nodes must be at least two levels below the document element,
				// because their grandparent's name is read.
				if (referencedTypeNode1.getNodeName().equals("ObjectReference") 
						&& referencedTypeNode1.getParentNode().getNodeName().equals("ObjectReference")
					|| referencedTypeNode1.getNodeName().equals("TransactionReference") 
						&& referencedTypeNode1.getParentNode().getNodeName().equals("Transaction")
					|| (referencedTypeNode1.getNodeName().equals("Transactions") && !referencedTypeNode1.getParentNode().getNodeName().equals("Card"))
					|| (referencedTypeNode1.getNodeName().equals("Accounts") && !referencedTypeNode1.getParentNode().getNodeName().equals("Card"))
					|| referencedTypeNode1.getNodeName().equals("Card") && !referencedTypeNode1.getParentNode().getParentNode().getNodeName().equals("Account") && !referencedTypeNode1.getParentNode().getNodeName().equals("Transaction")
					|| (referencedTypeNode1.getNodeName().equals("StreetAddress") && (referencedTypeNode1.getParentNode().getParentNode().getNodeName().equals("QueryResult") 
							|| referencedTypeNode1.getParentNode().getNodeName().equals("Location")))){
					// Skip resolving these referenced types
					continue;
				}
				else {
					// Walk the referenced type using tables maintained within CFMReferencedTypesLibrary
					CFMReferencedTypesLibrary.CFMReferencedType crt = CFMReferencedTypesLibrary.getInstance().getReferencedType((Element) referencedTypeNode1);
					// An unknown reference aborts the whole response. Entities retrieved before
					// this point are not stitched in.
					if (null == crt) {
						// Unrecognised reference type
						String msg = "Unrecognised referenced type [" + referencedTypeNode1.getParentNode().getParentNode().getNodeName() + "*" + referencedTypeNode1.getNodeName() + "]";
		    			throw new ExternalDataSourceRuntimeException(msg);
					}
					else {
						// Request entity for referenced type
						JSON.FactSearchResult fsr = new JSON.FactSearchResult(crt.type, crt.id, crt.systemId);
						// One retrieval per reference occurrence, with no de-duplication. A null
						// result silently skips the reference, and no link is created for it.
						Document entityDoc = connector.getSearchEngine().getItemRetrievalService().getItemDetails( fsr);
						if (null != entityDoc) {
							// Append entity to list
							entities.add(entityDoc);
							String fromKey = XML.getKey(entityDoc.getDocumentElement());
							if (logger.isDebugEnabled()) {
								logger.debug(CLASS + "." + METHOD_NAME + " Retrieved refType [" + entityDoc.getDocumentElement().getNodeName() + "]");
							}
							
							// Generate links within current document between 
							// referenced entity and type 
							// (Note: Requires creative logic to 
							// determine subject and object of link) 
							Node referencedTypeParent = referencedTypeNode1.getParentNode().getParentNode();
							String subjectType = null;
							if (referencedTypeNode1.getNodeName().equals("Objects") 
									|| "Accounts".equals(referencedTypeNode1.getNodeName())
									|| "Transactions".equals(referencedTypeNode1.getNodeName())
									|| ("Card".equals(referencedTypeNode1.getNodeName()) && "Transaction".equals(referencedTypeNode1.getParentNode().getNodeName()))
									|| "IssuingOrganization".equals(referencedTypeNode1.getNodeName())) {
								referencedTypeParent = referencedTypeNode1.getParentNode();
							}
							else if ("PhysicalObjectAgreementRoleParty".equals(referencedTypeNode1.getNodeName())) {
								referencedTypeParent = referencedTypeNode1.getParentNode().getParentNode().getParentNode().getParentNode();
							}
							else if ("Employment".equals(referencedTypeNode1.getNodeName())){
								referencedTypeParent = referencedTypeNode1.getParentNode().getParentNode().getParentNode();
							}
							if ("Party".equals(referencedTypeParent.getNodeName())){
								if (XML.isIndividual(referencedTypeParent))
									subjectType = "Individual";
								else 
									subjectType = "Organization";
							}
							String objectType = null;
							if ("Party".equals(entityDoc.getDocumentElement().getNodeName())){
								if (XML.isIndividual(entityDoc.getDocumentElement()))
									objectType = "Individual";
								else 
									objectType = "Organization";
							}
							// Create Link and append to current document
							Node link = doc.createElement(Helper.getLinkName());
							// Retrieve appropriate container for type of link
							Node linkContainer = XML.getContainerNode(doc, link);
							linkContainer.appendChild(link);
							if (logger.isDebugEnabled()) {
								logger.debug(CLASS + "." + METHOD_NAME + " Created link [" + link.getNodeName() + "]");
							}
							Element linkKeyNode = doc.createElement("key");
							Element linkFromNode = doc.createElement("from");
							Element linkToNode = doc.createElement("to");
							Element linkDescriptionNode = doc.createElement("description");
							Element linkDirectionNode = doc.createElement("direction");
							Element linkStartNode = doc.createElement("start");
							Element linkEndNode = doc.createElement("end");
							Element linkValueNode = doc.createElement("value");
							// Concatenate from/to keys to form link key
							String tempFrom = XML.getKey((Element) referencedTypeParent);
							String tempTo = fromKey;
							String tempLinkKey = tempFrom + "*" + tempTo;
							if (tempFrom.compareTo(tempTo) > 0) {
								tempLinkKey = tempTo + "*" + tempFrom;
							}
							linkKeyNode.setTextContent(tempLinkKey);
							linkFromNode.setTextContent(tempFrom);
							linkToNode.setTextContent(tempTo);
							linkDescriptionNode.setTextContent(crt.description);
							// crt.typeTable, start, end and value must be non-null. An empty
							// typeTable leaves the attribute off, and an empty start, end or value
							// leaves that element out.
							if (!crt.typeTable.isEmpty()) {
								linkDescriptionNode.setAttribute("typeTable", crt.typeTable);
							}
							linkDirectionNode.setTextContent(crt.direction);
							linkStartNode.setTextContent(crt.start);
							linkEndNode.setTextContent(crt.end);
							linkValueNode.setTextContent(crt.value);
							// Add nodes to link child
							link.appendChild(linkKeyNode);
							link.appendChild(linkFromNode);
							link.appendChild(linkToNode);
							link.appendChild(linkDescriptionNode);
							link.appendChild(linkDirectionNode);
							if (!crt.start.isEmpty())
								link.appendChild(linkStartNode);
							if (!crt.end.isEmpty())
								link.appendChild(linkEndNode);
							if (!crt.value.isEmpty())
								link.appendChild(linkValueNode);
							if (logger.isDebugEnabled()) {
								logger.debug(CLASS + "." + METHOD_NAME + " Created link key [" + linkKeyNode.getTextContent() + "]");
							}
						}
					}
				}

			}
		}
		
		// Loop through all retrieved entities and stitch into current document
		Iterator<Document> itor = entities.iterator();
		while (itor.hasNext()) {
			Document entityDoc = itor.next();
			doc = XML.stitchFactXMLs(doc, entityDoc);
		}
		
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " exit()");
	}

}
