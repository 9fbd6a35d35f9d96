package com.ibm.cf.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A logic object type of a folio with its instances.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogicObj {

	public String type;
	public LogicObjInstance[] instances = new LogicObjInstance[0];

	public LogicObjInstance[] getinstances() {
		return instances;
	}
}
