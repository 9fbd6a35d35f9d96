package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A labelled value. Two values are the same property when label and stereotype are equal, so the
 * values of a property given by several sources can be merged.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyValue {

	public String label;
	public String value;
	public String stereotype;
	public boolean expandable;
	/** FO attributes added to the label and value blocks */
	public String labelStyle;
	public String valueStyle;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PropertyValue)) {
			return false;
		}
		PropertyValue other = (PropertyValue) obj;
		return same(label, other.label) && same(stereotype, other.stereotype);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (label == null ? 0 : label.hashCode()) * 31 + (stereotype == null ? 0 : stereotype.hashCode());
	}
}
