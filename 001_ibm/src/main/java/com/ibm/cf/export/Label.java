package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A text of the exported file, by name (for example score_label, notes_headers, timestamp).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Label {

	public String name;
	public String value;
}
