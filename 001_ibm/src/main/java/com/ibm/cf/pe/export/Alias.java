package com.ibm.cf.pe.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Another name of a party.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Alias {

	public String type;
	public String name;
}
