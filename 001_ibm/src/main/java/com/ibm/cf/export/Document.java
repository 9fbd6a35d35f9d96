package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A document of a folio, served by the application server at uri (a path); noteId names the note
 * it belongs to, if any.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document {

	public long timestamp;
	public Integer offSetInMinutes;
	public String userId;
	public String fileName;
	public String noteId;
	public String uri;

	public Integer getOffSetInMinutes() {
		return offSetInMinutes;
	}

	public String getNoteId() {
		return noteId;
	}

	public String getUri() {
		return uri;
	}
}
