package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A named array: each element is a list of values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArrayValue {

	public String name;
	public PropertyValue[][] values = new PropertyValue[0][];
}
