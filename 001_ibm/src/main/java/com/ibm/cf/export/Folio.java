/*
 * Holds one folio decoded from the export request's JSON. Jackson fills the public fields
 * directly, and each getter returns the field itself, so changing a returned array changes the
 * folio.
 */
package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An alert or case: its summary, properties, logic objects, notes, documents and linked folios.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Folio {

	public String id;
	public String folioLabel;
	public String score;
	public String severity;
	/** FO attributes added to the score and severity blocks */
	public String scoreStyle;
	public String severityStyle;
	/**
	 * These are Integer rather than int, so a count missing from the JSON stays null instead of
	 * reading as zero.
	 */
	public Integer openTaskNodeCount;
	public Integer linkedNodeCount;
	/**
	 * The arrays start empty, so a folio whose JSON leaves out a list loops over nothing instead
	 * of meeting null.
	 */
	public PropertyValue[] properties = new PropertyValue[0];
	public LogicObj[] logicObjs = new LogicObj[0];
	public Note[] notes = new Note[0];
	public Document[] documents = new Document[0];
	/**
	 * Linked folios are full Folio objects, so nesting goes as deep as the JSON does.
	 */
	public Folio[] childFolioObjs = new Folio[0];
	public Folio[] relatedFolioObjs = new Folio[0];
	public Folio[] parentFolioObjs = new Folio[0];

	public String getFolioLabel() {
		return folioLabel;
	}

	public Integer getOpenTaskNodeCount() {
		return openTaskNodeCount;
	}

	public Integer getLinkedNodeCount() {
		return linkedNodeCount;
	}

	public PropertyValue[] getProperties() {
		return properties;
	}

	public LogicObj[] getLogicObjs() {
		return logicObjs;
	}

	public Note[] getNotes() {
		return notes;
	}

	public Document[] getDocuments() {
		return documents;
	}

	public Folio[] getChildFolioObjs() {
		return childFolioObjs;
	}

	public Folio[] getRelatedFolioObjs() {
		return relatedFolioObjs;
	}

	public Folio[] getParentFolioObjs() {
		return parentFolioObjs;
	}
}
