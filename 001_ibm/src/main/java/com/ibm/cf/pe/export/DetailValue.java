package com.ibm.cf.pe.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A row of the provider's detail table: a measure's value by dimension and group, with its count
 * and mean.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailValue {

	public String measure;
	public String dimension;
	public String group;
	public String value;
	public String valueCount;
	public String valueMean;
}
