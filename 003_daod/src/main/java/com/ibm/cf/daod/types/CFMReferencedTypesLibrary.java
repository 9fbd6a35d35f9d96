/*
 * Resolves a referencing element in a response document into a CFMReferencedType that describes
 * the object it points to. A singleton holds a fixed table of templates keyed by
 * "parentName*elementName". getReferencedType chooses the parent by walking up a number of levels
 * that depends on the element name, looks up the template and, for some names, moves to a
 * different element before calling getResolvedReferenceType. That method reads each template field
 * as "#tag" (text of the first descendant element with that tag), "@name" (an attribute of the
 * current element) or a literal, and fills a new CFMReferencedType, leaving the template
 * unchanged.
 */
package com.ibm.cf.daod.types;

import com.ibm.cf.daod.transform.handlers.CFMReferencedTypesHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CFMReferencedTypesLibrary {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nPID 5725-P56\n\n(C) Copyright Example Vendor Ltd. "
			+ "2013, 2014  All Rights Reserved\n\nUS Government Users Restricted "
			+ "Rights - Use, duplication or\ndisclosure restricted by GSA ADP "
			+ "Schedule Contract with\nExample Vendor Ltd.\n\n";

	private static Logger logger = LogManager
			.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");

	private static String CLASS = CFMReferencedTypesHandler.class.getName();
	/**
	 * Created when the class is initialized; getInstance returns this one object, so the table is
	 * built once.
	 */
	private static CFMReferencedTypesLibrary INSTANCE = new CFMReferencedTypesLibrary();

	/**
	 * Filled only by the constructor and only read afterwards; keys join the owner's node name,
	 * "*" and the referencing element's node name.
	 */
	private Map<String, CFMReferencedType> refTypeMap = new HashMap<String, CFMReferencedType>();

	public static CFMReferencedTypesLibrary getInstance() {
		return INSTANCE;
	}

	/**
	 * Arguments follow the order type, id, systemId, description, direction, start, end, value.
	 * Example: "Party*AccountRole" resolves to type Account, id from the AccountId descendant's
	 * text, systemId from the systemId descendant and description from AccountRoleType.
	 */
	private CFMReferencedTypesLibrary() {
		refTypeMap
				.put("Party*AccountRole", new CFMReferencedType("Account",
						"#AccountId", "#systemId", "#AccountRoleType", "", "",
						"", ""));
		// For ObjectReference the type comes from the objectType attribute, and "#source" sits in
		// the direction slot, so a source element with text "true" gives AGAINST and any other
		// text gives WITH.
		refTypeMap
				.put("Party*ObjectReference", new CFMReferencedType(
						"@objectType", "@objectID", "@systemId",
						"#ReferenceType", "#source", "", "", ""));
		// Case references use the literal systemId -1 instead of reading one from the document.
		refTypeMap
				.put("Party*CaseReference", new CFMReferencedType("Case",
						"#CaseId", "-1", "#Description", "", "#Timestamp",
						"", ""));
		refTypeMap.put("Party*StreetAddress", new CFMReferencedType("Address",
				"#Id", "#systemId", "#Type", "", "", "", ""));
		refTypeMap.put("Party*GroupReference", new CFMReferencedType("Group",
				"#Id", "#systemId", "", "", "#fromTimestamp", "#toTimestamp",
				""));
		// Employment is keyed three levels up rather than two, and its id and systemId come from
		// the employer fields, so the target is a Party.
		refTypeMap.put("Party*Employment", new CFMReferencedType("Party",
				"#EmployerId", "#EmployerIdSystemId", "#EmploymentStatus", "",
				"#StartTimestamp", "#EndTimestamp", ""));

		refTypeMap
				.put("Account*ObjectReference", new CFMReferencedType(
						"@objectType", "@objectID", "@systemId",
						"#ReferenceType", "#source", "", "", ""));
		refTypeMap.put("Account*AccountRole", new CFMReferencedType("Party",
				"#PartyId", "#systemId", "#AccountRoleType", "", "", "", ""));
		refTypeMap.put("Account*AccountReference", new CFMReferencedType(
				"Account", "#AccountId", "#systemId", "#ReferenceType",
				"#source", "", "", ""));
		refTypeMap.put("Account*Card", new CFMReferencedType("Card", "#Id",
				"#systemId", "", "", "", "", ""));
		refTypeMap
				.put("Account*CaseReference", new CFMReferencedType("Case",
						"#CaseId", "-1", "#Description", "", "#Timestamp", "",
						""));
		refTypeMap.put("Account*StreetAddress", new CFMReferencedType(
				"Address", "#Id", "#systemId", "#Type", "", "", "", ""));
		refTypeMap.put("Account*GroupReference", new CFMReferencedType("Group",
				"#Id", "#systemId", "", "", "#fromTimestamp", "#toTimestamp",
				""));

		refTypeMap.put("Transaction*ObjectReference", new CFMReferencedType(
				"@objectType", "@objectID", "@systemId", "#ReferenceType",
				"#source", "", "", ""));
		refTypeMap.put("Transaction*AccountReference", new CFMReferencedType(
				"Account", "#AccountId", "#systemId", "#ReferenceType",
				"#source", "", "", ""));
		refTypeMap.put("Transaction*Card", new CFMReferencedType("Card", "#Id",
				"#systemId", "", "", "", "", ""));
		refTypeMap.put("Transaction*CaseReference", new CFMReferencedType(
				"Case", "#CaseId", "-1", "#Description", "", "#Timestamp", "",
				""));
		refTypeMap.put("Transaction*GroupReference", new CFMReferencedType(
				"Group", "#Id", "#systemId", "", "", "#fromTimestamp",
				"#toTimestamp", ""));

		refTypeMap.put("Event*ObjectReference", new CFMReferencedType(
				"@objectType", "@objectID", "@systemId", "#ReferenceType",
				"#source", "", "", ""));
		refTypeMap.put("Event*CaseReference", new CFMReferencedType("Case",
				"#CaseId", "-1", "#Description", "", "#Timestamp", "", ""));

		refTypeMap
				.put("Case*AccountReference", new CFMReferencedType("Account",
						"#AccountId", "#systemId", "", "", "", "", ""));
		refTypeMap.put("Case*PartyReference", new CFMReferencedType("Party",
				"#PartyId", "#systemId", "", "", "", "", ""));
		refTypeMap.put("Case*GroupReference", new CFMReferencedType("Group",
				"#GroupId", "#systemId", "", "", "#fromTimestamp",
				"#toTimestamp", ""));
		refTypeMap
				.put("Case*EventReference", new CFMReferencedType("Event",
						"#EventId", "#systemId", "", "", "", "", ""));
		refTypeMap.put("Case*PhysicalObjectReference",
				new CFMReferencedType("Physical_Object", "#ObjectId",
						"#systemId", "", "", "", "", ""));
		refTypeMap
				.put("Case*TransactionReference", new CFMReferencedType(
						"Transaction", "#TransactionId", "#systemId", "", "",
						"", "", ""));

		// Group*Objects, Card*Accounts and Card*Transactions are keyed by the element's immediate
		// parent, not its grandparent.
		refTypeMap
				.put("Group*Objects",
						new CFMReferencedType("@objectType", "@objectID",
								"@systemId", "", "", "", "", ""));
		refTypeMap.put("Group*CaseReference", new CFMReferencedType("Case",
				"#CaseId", "-1", "#Description", "", "#Timestamp", "", ""));

		refTypeMap
				.put("PhysicalObject*ObjectReference", new CFMReferencedType(
						"@objectType", "@objectID", "@systemId",
						"#ReferenceType", "#source", "", "", ""));
		// The only template with a value field; it is keyed four levels up, and its start, end and
		// value are read two levels above the element.
		refTypeMap
				.put("PhysicalObject*PhysicalObjectAgreementRoleParty",
						new CFMReferencedType("Party", "#id", "#systemId", "",
								"", "#StartTimestamp", "#EndTimestamp",
								"#Value"));
		refTypeMap.put("PhysicalObject*CaseReference", new CFMReferencedType(
				"Case", "#CaseId", "-1", "#Description", "", "#Timestamp", "",
				""));

		refTypeMap
				.put("Card*Accounts", new CFMReferencedType("Account",
						"@objectID", "@systemId", "", "", "", "", ""));
		refTypeMap.put("Card*Transactions", new CFMReferencedType(
				"Transaction", "@objectID", "@systemId", "", "", "", "", ""));

		refTypeMap.put("StreetAddress*ObjectReference", new CFMReferencedType(
				"@objectType", "@objectID", "@systemId", "#ReferenceType",
				"#source", "", "", ""));

		// Keyed by the immediate parent. Resolution then starts from that parent, so the
		// "#IssuingOrganization" id finds the IssuingOrganization element itself.
		refTypeMap.put("Identification*IssuingOrganization",
				new CFMReferencedType("Party", "#IssuingOrganization",
						"#IssuingOrganizationIdSystemId", "", "", "", "", ""));
	}

	/**
	 * From node name, parent name build parent*node to use as key in map. This
	 * will get the type reference for that combination.
	 * 
	 * @param elementNode
	 *            the referencing element
	 * @return the resolved referenced type, or null if none is registered
	 */
	public CFMReferencedType getReferencedType(Element elementNode) {
		String METHOD = "getReferencedType";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}

		Node parentNode = null;

		// Example: a Card whose parent is Transaction gives the key "Transaction*Card", while a
		// Card elsewhere falls to the default and is keyed by its grandparent, such as
		// "Account*Card".
		if ("Objects".equals(elementNode.getNodeName())
				|| "Accounts".equals(elementNode.getNodeName())
				|| "Transactions".equals(elementNode.getNodeName())
				|| ("Card".equals(elementNode.getNodeName()) && "Transaction"
						.equals(elementNode.getParentNode().getNodeName()))) {
			parentNode = elementNode.getParentNode();
		} else if ("IssuingOrganization".equals(elementNode.getNodeName())) {
			parentNode = elementNode.getParentNode();
		} else if ("PhysicalObjectAgreementRoleParty".equals(elementNode
				.getNodeName())) {
			// For a PhysicalObject four levels up, the key becomes
			// "PhysicalObject*PhysicalObjectAgreementRoleParty".
			parentNode = elementNode.getParentNode().getParentNode()
					.getParentNode().getParentNode();
		} else if ("Employment".equals(elementNode.getNodeName())) {
			parentNode = elementNode.getParentNode().getParentNode()
					.getParentNode();
		} else {
			// Default: the grandparent's name forms the first half of the key.
			parentNode = elementNode.getParentNode().getParentNode();
		}

		if (logger.isDebugEnabled()) {
			logger.debug(CLASS + "." + METHOD
					+ " Searching for a referenced type ["
					+ parentNode.getNodeName() + "*"
					+ elementNode.getNodeName() + "]");
		}

		CFMReferencedType refType = refTypeMap.get(parentNode.getNodeName()
				+ "*" + elementNode.getNodeName());

		if (logger.isDebugEnabled()) {
			logger.debug(CLASS + "." + METHOD + " Found referenced type ["
					+ refType + "]");
		}

		// Pairs without a template return null before any element is read.
		if (null == refType) {
			return null;
		}

		// The "@" fields of ObjectReference templates are read from the first nested
		// ObjectReference descendant, and the description is later read from that element's
		// parent. The outer element must contain one, since otherwise elementNode becomes null. An
		// element whose parent is already ObjectReference is left as it is.
		if (elementNode.getNodeName().equals("ObjectReference")
				&& !elementNode.getParentNode().getNodeName()
						.equals("ObjectReference")) {
			elementNode = (Element) elementNode.getElementsByTagName(
					"ObjectReference").item(0);

			if (logger.isDebugEnabled()) {
				logger.debug(CLASS
						+ "."
						+ METHOD
						+ " Found node ["
						+ "ObjectReference"
						+ "] navigating to child with same name ["
						+ elementNode.getNodeName() + "]");
			}
		}

		// getElementsByTagName searches only descendants, so resolution must start from the parent
		// for the "#IssuingOrganization" id to match this element.
		if (elementNode.getNodeName().equals("IssuingOrganization")) {
			elementNode = (Element) elementNode.getParentNode();
		}

		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}

		// Resolves against the element that may have been replaced above; refType is not null at
		// this point.
		return getResolvedReferenceType(refType, elementNode);
	}

	/**
	 * Where refType contains a referenced like #systemId, replace with the
	 * actual value in the element node.
	 * 
	 * @param refType
	 *            the referenced type template
	 * @param elementNode
	 *            the element the values are read from
	 * @return the resolved referenced type, or null if refType is null
	 */
	private CFMReferencedType getResolvedReferenceType(
			CFMReferencedType refType, Element elementNode) {
		String METHOD = "getResolvedReferenceType";
		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " entry()");
		}

		if (logger.isDebugEnabled()) {
			logger.debug(CLASS + "." + METHOD + " Using referenced type ["
					+ refType + "]");
		}

		if (null == refType) {
			return null;
		}

		// Fields start null, and each one is assigned below before the result is returned.
		CFMReferencedType result = new CFMReferencedType();

		// Get id from the ids element value or attribute
		if (refType.id.startsWith("#")) {
			result.id = elementNode
					.getElementsByTagName(refType.id.substring(1)).item(0)
					.getTextContent();
		} else if (refType.id.startsWith("@")) {
			result.id = elementNode.getAttribute(refType.id.substring(1));
		} else {
			result.id = refType.id;
		}

		// Get systemId from the systemId element value or attribute
		if (refType.systemId.startsWith("#")) {
			result.systemId = elementNode
					.getElementsByTagName(refType.systemId.substring(1))
					.item(0).getTextContent();
		} else if (refType.systemId.startsWith("@")) {
			result.systemId = elementNode.getAttribute(refType.systemId
					.substring(1));
		} else {
			result.systemId = refType.systemId;
		}

		// Get type from the type element value or attribute
		if (refType.type.startsWith("#")) {
			result.type = elementNode
					.getElementsByTagName(refType.type.substring(1)).item(0)
					.getTextContent();
		} else if (refType.type.startsWith("@")) {
			result.type = elementNode.getAttribute(refType.type.substring(1));
		} else {
			result.type = refType.type;
		}

		// If the node is ObjectReference, then the description node is found
		// under its parent.
		if ("ObjectReference".equals(elementNode.getNodeName())) {
			elementNode = (Element) elementNode.getParentNode();
		}

		// Get description from the description element value or attribute
		if (refType.description.startsWith("#")) {
			result.description = elementNode
					.getElementsByTagName(refType.description.substring(1))
					.item(0) == null ? "" : elementNode
					.getElementsByTagName(refType.description.substring(1))
					.item(0).getTextContent();
		} else if (refType.description.startsWith("@")) {
			result.description = elementNode.getAttribute(refType.description
					.substring(1));
		} else {
			result.description = "";
		}

		// Get direction from the first element value
		if (refType.direction.startsWith("#")
				&& elementNode.getElementsByTagName(
						refType.direction.substring(1)).item(0) != null) {
			if (elementNode
					.getElementsByTagName(refType.direction.substring(1))
					.item(0).getTextContent().equalsIgnoreCase("true")) {
				result.direction = "AGAINST";
			} else {
				result.direction = "WITH";
			}
		} else {
			result.direction = "NONE";
		}

		// Get tableType from the description element attribute, when a
		// reference table is used.
		result.typeTable = "";
		// Reads the attribute named by the template's typeTable field, which the eight-argument
		// constructor fixes to "typeTable", from the description element. It stays empty when
		// there is no description element.
		if (refType.description.startsWith("#")
				&& elementNode.getElementsByTagName(
						refType.description.substring(1)).item(0) != null) {
			result.typeTable = ((Element) elementNode
					.getElementsByTagName(refType.description.substring(1))
					.item(0)).getAttribute(refType.typeTable);
		}

		// If the node name is PhysicalObjectAgreementRoleParty, then navigate
		// up two levels for the time stamps.
		if ("PhysicalObjectAgreementRoleParty"
				.equals(elementNode.getNodeName())) {
			elementNode = (Element) elementNode.getParentNode().getParentNode();
		}

		// Get start of the first element value or attribute. This is
		// nillable element so check if it exists.
		result.start = "";
		// Unlike id, a missing tag is tolerated here and leaves start empty; end and value below
		// follow the same pattern.
		if (refType.start.startsWith("#")) {
			if (elementNode.getElementsByTagName(refType.start.substring(1))
					.getLength() != 0) {
				result.start = elementNode
						.getElementsByTagName(refType.start.substring(1))
						.item(0).getTextContent();
			}
		} else if (refType.start.startsWith("@")) {
			if (elementNode.getAttribute(refType.start.substring(1)) != null) {
				result.start = elementNode
						.getAttribute(refType.start.substring(1));
			}
		} else {
			result.start = refType.start;
		}

		// Get end of the first element value or attribute. This is nillable
		// element so check is exists.
		result.end = "";
		if (refType.end.startsWith("#")) {
			if (elementNode.getElementsByTagName(refType.end.substring(1))
					.getLength() != 0) {
				result.end = elementNode
						.getElementsByTagName(refType.end.substring(1))
						.item(0).getTextContent();
			}
		} else if (refType.end.startsWith("@")) {
			if (elementNode.getAttribute(refType.end.substring(1)) != null) {
				result.end = elementNode.getAttribute(refType.end.substring(1));
			}
		} else {
			result.end = refType.end;
		}

		// Get value of the first element value or attribute. This is nillable
		// element so check is exists.
		result.value = "";
		// Only the PhysicalObjectAgreementRoleParty template has a "#" value; every other template
		// gives an empty value.
		if (refType.value.startsWith("#")) {
			if (elementNode.getElementsByTagName(refType.value.substring(1))
					.getLength() != 0) {
				result.value = elementNode
						.getElementsByTagName(refType.value.substring(1))
						.item(0).getTextContent();
			}
		} else if (refType.value.startsWith("@")) {
			if (elementNode.getAttribute(refType.start.substring(1)) != null) {
				result.value = elementNode
						.getAttribute(refType.value.substring(1));
			}
		} else {
			result.value = refType.value;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(CLASS + "." + METHOD + " Resolved type is [" + result
					+ "]");
		}

		if (logger.isTraceEnabled()) {
			logger.trace(CLASS + "." + METHOD + " exit()");
		}

		return result;
	}

	/**
	 * Non-static inner class, so creating one needs an enclosing library instance. Templates hold
	 * "#", "@" or literal specifications, and results hold the values read from the document.
	 */
	public class CFMReferencedType {
		public String type;
		public String id;
		public String systemId;
		public String description;
		public String typeTable;
		public String direction;
		public String start;
		public String end;
		public String value;

		/**
		 * ID or reference to one to look in DOM to get values <br>
		 * ids: <br>
		 * *#tag: get nodes values of element from within current node <br>
		 * *@tag: get attribute values from within current node <br>
		 * value: static value <br>
		 * 
		 * @param type
		 * @param id
		 * @param systemId
		 * @param description
		 * @param direction
		 * @param start
		 * @param end
		 * @param value
		 */
		public CFMReferencedType(String type, String id, String systemId,
				String description, String direction, String start,
				String end, String value) {
			super();
			this.type = type;
			this.id = id;
			this.systemId = systemId;
			this.description = description;
			// typeTable is not a constructor parameter: every template names the attribute
			// "typeTable", which the resolver reads from the description element.
			this.typeTable = "typeTable";
			this.direction = direction;
			this.start = start;
			this.end = end;
			this.value = value;
		}

		/**
		 * Used by the resolver for its results, with every field null until assigned.
		 */
		public CFMReferencedType() {
			super();
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{CFMReferencedType : {type : ").append(type)
					.append(", id : ").append(id).append(", systemId : ")
					.append(systemId).append(", description : ")
					.append(description).append(", typeTable : ")
					.append(typeTable).append(", direction : ")
					.append(direction).append(", start : ").append(start)
					.append(", end : ").append(end).append(", value : ")
					.append(value).append("}}");
			return builder.toString();
		}
	}
}
