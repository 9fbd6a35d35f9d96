package com.ibm.cf.pe.export;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The summary of a provider or of a related entity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Summary {

	public String name;
	public String score;
	public String severity;
	public String partyId;
	public Identification[] identification;
	public Alias[] alias = new Alias[0];
	public Address[] addresses = new Address[0];
	public Contact[] contacts;
	public String reasons;
}
