package com.ibm.cf.pe.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An identification of a party, such as a licence or tax number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Identification {

	public String type;
	public String id;
}
