package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The body of an export request: what to export ("inbox" or a detail source), the labels of the
 * file's texts and the folios.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportContent {

	public String source;
	public String title;
	/** "PDF" or "CSV": the case file of a ZIP export */
	public String exportType;
	/** used in the ZIP's file names */
	public String fileTimestamp;
	public Label[] labels = new Label[0];
	public Folio[] folios = new Folio[0];

	public Label[] getLabels() {
		return labels;
	}

	public Folio[] getFolios() {
		return folios;
	}

	public String getExportType() {
		return exportType;
	}

	public String getFileTimestamp() {
		return fileTimestamp;
	}

	@Override
	public String toString() {
		return "ExportContent [source=" + source + ", title=" + title + ", exportType=" + exportType + ", fileTimestamp="
				+ fileTimestamp + ", labels=" + labels.length + ", folios=" + folios.length + "]";
	}
}
