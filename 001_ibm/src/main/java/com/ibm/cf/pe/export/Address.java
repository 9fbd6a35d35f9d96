package com.ibm.cf.pe.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A postal address of a party.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {

	public String line1;
	public String line2;
	public String city;
	public String state;
	public String code;
}
