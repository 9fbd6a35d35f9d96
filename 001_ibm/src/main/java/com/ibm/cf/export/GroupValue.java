package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A named group of values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupValue {

	public String name;
	public PropertyValue[] values = new PropertyValue[0];
}
