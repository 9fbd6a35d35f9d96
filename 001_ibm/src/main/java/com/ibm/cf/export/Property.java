package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A property of a logic object instance: a group (groupObj), an array or reference (arrayObj) or a
 * plain value (valueObj), by type "logical_group", "logical_array", "logical_reference" or other.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Property {

	public String type;
	public GroupValue groupObj;
	public ArrayValue arrayObj;
	public PropertyValue valueObj;
}
