package com.ibm.cf.pe.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A contact of a party: its type (phone, email...) and value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact {

	public String type;
	public String contact;
}
