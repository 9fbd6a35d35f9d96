package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An instance of a logic object: its key and properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogicObjInstance {

	public String keyName;
	public String keyValue;
	public Property[] properties = new Property[0];

	public Property[] getProperties() {
		return properties;
	}
}
