/*
 * Resolves reference elements in a response into links plus fetched entities. For each tag name in
 * Constants.REFTYPES, each matching element outside a set of skipped contexts is looked up in
 * CFMReferencedTypesLibrary. Its entity is fetched through the connector's item retrieval service,
 * and a link element joining the referencing entity to the fetched one is added to the document.
 * Fetched documents are collected and merged with XML.stitchFactXMLs only after every tag name has
 * been walked, so reference elements inside them are not resolved in this pass. An unrecognised
 * reference aborts the whole handler with an exception.
 */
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
		for (String referencedTypeName: Constants.REFTYPES) {
			// doc.getElementsByTagName searches every depth and returns a live list; holding the
			// stitching until after the loops keeps fetched entities from joining this list in the
			// middle of the walk.
			NodeList referencedTypes = doc.getElementsByTagName(referencedTypeName);
			for (int i = 0; i < referencedTypes.getLength(); i++) {
				Node referencedTypeNode = referencedTypes.item(i);
				// Java binds && tighter than ||, so each line is its own condition, and any one
				// true condition skips the node. The skipped cases are an ObjectReference inside
				// an ObjectReference, a TransactionReference directly under Transaction, and
				// Transactions or Accounts not under Card. Also skipped are a Card whose
				// grandparent is not Account and whose parent is not Transaction, and a
				// StreetAddress whose grandparent is QueryResult or whose parent is Location.
				if (referencedTypeNode.getNodeName().equals("ObjectReference") 
						&& referencedTypeNode.getParentNode().getNodeName().equals("ObjectReference")
					|| referencedTypeNode.getNodeName().equals("TransactionReference") 
						&& referencedTypeNode.getParentNode().getNodeName().equals("Transaction")
					|| (referencedTypeNode.getNodeName().equals("Transactions") && !referencedTypeNode.getParentNode().getNodeName().equals("Card"))
					|| (referencedTypeNode.getNodeName().equals("Accounts") && !referencedTypeNode.getParentNode().getNodeName().equals("Card"))
					|| referencedTypeNode.getNodeName().equals("Card") && !referencedTypeNode.getParentNode().getParentNode().getNodeName().equals("Account") && !referencedTypeNode.getParentNode().getNodeName().equals("Transaction")
					|| (referencedTypeNode.getNodeName().equals("StreetAddress") && (referencedTypeNode.getParentNode().getParentNode().getNodeName().equals("QueryResult") 
							|| referencedTypeNode.getParentNode().getNodeName().equals("Location")))){
					// Skip resolving these referenced types
					continue;
				}
				else {
					// Walk the referenced type using tables maintained within CFMReferencedTypesLibrary
					CFMReferencedTypesLibrary.CFMReferencedType refType = CFMReferencedTypesLibrary.getInstance().getReferencedType((Element) referencedTypeNode);
					// A null descriptor means the library has no entry for this node; the message
					// joins the grandparent name and the node name with an asterisk.
					if (null == refType) {
						// Unrecognised reference type
						String msg = "Unrecognised referenced type [" + referencedTypeNode.getParentNode().getParentNode().getNodeName() + "*" + referencedTypeNode.getNodeName() + "]";
		    			throw new ExternalDataSourceRuntimeException(msg);
					}
					else {
						// Request entity for referenced type
						JSON.FactSearchResult factSearchResult = new JSON.FactSearchResult(refType.type, refType.id, refType.systemId);
						// A null document leaves the reference without a link and adds nothing to
						// the stitch list, and processing moves on to the next node.
						Document entityDoc = connector.getSearchEngine().getItemRetrievalService().getItemDetails( factSearchResult);
						if (null != entityDoc) {
							// Append entity to list
							entities.add(entityDoc);
							String entityKey = XML.getKey(entityDoc.getDocumentElement());
							if (logger.isDebugEnabled()) {
								logger.debug(CLASS + "." + METHOD_NAME + " Retrieved refType [" + entityDoc.getDocumentElement().getNodeName() + "]");
							}
							
							// Generate links within current document between 
							// referenced entity and type 
							// (Note: Requires creative logic to 
							// determine subject and object of link) 
							Node referencedTypeParent = referencedTypeNode.getParentNode().getParentNode();
							String subjectType = null;
							if (referencedTypeNode.getNodeName().equals("Objects") 
									|| "Accounts".equals(referencedTypeNode.getNodeName())
									|| "Transactions".equals(referencedTypeNode.getNodeName())
									|| ("Card".equals(referencedTypeNode.getNodeName()) && "Transaction".equals(referencedTypeNode.getParentNode().getNodeName()))
									|| "IssuingOrganization".equals(referencedTypeNode.getNodeName())) {
								referencedTypeParent = referencedTypeNode.getParentNode();
							}
							else if ("PhysicalObjectAgreementRoleParty".equals(referencedTypeNode.getNodeName())) {
								referencedTypeParent = referencedTypeNode.getParentNode().getParentNode().getParentNode().getParentNode();
							}
							else if ("Employment".equals(referencedTypeNode.getNodeName())){
								referencedTypeParent = referencedTypeNode.getParentNode().getParentNode().getParentNode();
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
							String tempTo = entityKey;
							String tempLinkKey = tempFrom + "*" + tempTo;
							// The link key always lists the lexically smaller key first, so a pair
							// gives one key whichever side refers to the other: from B2 to A1
							// gives A1*B2, and from A1 to B2 also gives A1*B2.
							if (tempFrom.compareTo(tempTo) > 0) {
								tempLinkKey = tempTo + "*" + tempFrom;
							}
							linkKeyNode.setTextContent(tempLinkKey);
							linkFromNode.setTextContent(tempFrom);
							linkToNode.setTextContent(tempTo);
							linkDescriptionNode.setTextContent(refType.description);
							// refType.typeTable, start, end and value must be non-null. An empty
							// typeTable leaves the attribute off, and an empty start, end or value
							// leaves that element out.
							if (!refType.typeTable.isEmpty()) {
								linkDescriptionNode.setAttribute("typeTable", refType.typeTable);
							}
							linkDirectionNode.setTextContent(refType.direction);
							linkStartNode.setTextContent(refType.start);
							linkEndNode.setTextContent(refType.end);
							linkValueNode.setTextContent(refType.value);
							// Add nodes to link child
							link.appendChild(linkKeyNode);
							link.appendChild(linkFromNode);
							link.appendChild(linkToNode);
							link.appendChild(linkDescriptionNode);
							link.appendChild(linkDirectionNode);
							if (!refType.start.isEmpty())
								link.appendChild(linkStartNode);
							if (!refType.end.isEmpty())
								link.appendChild(linkEndNode);
							if (!refType.value.isEmpty())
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
		// Each stitch returns a document that replaces the local doc reference, so each later
		// entity is stitched into the result of the previous one.
		while (itor.hasNext()) {
			Document entityDoc = itor.next();
			doc = XML.stitchFactXMLs(doc, entityDoc);
		}
		
		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD_NAME + " exit()");
	}

}
