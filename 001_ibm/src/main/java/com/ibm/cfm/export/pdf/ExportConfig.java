package com.ibm.cfm.export.pdf;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The PDF export settings (JSON of the system property CF.UI.ExportConfig): the entity encodings
 * kept as they are, and the characters that print (single code points and ranges).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportConfig {

	public String[] encodings;
	public ValidCharacters validCharacters;

	public String[] getEncodings() {
		return encodings;
	}

	public ValidCharacters getValidCharacters() {
		return validCharacters;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ValidCharacters {
		public int[] characters;
		public Range[] ranges;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Range {
		public int start;
		public int end;
	}
}
