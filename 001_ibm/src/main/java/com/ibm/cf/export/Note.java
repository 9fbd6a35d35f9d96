package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A note of a folio; timestamp in milliseconds since the epoch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Note {

	public String id;
	public long timestamp;
	public Integer offSetInMinutes;
	public String type;
	public String userId;
	public String text;

	public String getId() {
		return id;
	}

	public Integer getOffSetInMinutes() {
		return offSetInMinutes;
	}
}
