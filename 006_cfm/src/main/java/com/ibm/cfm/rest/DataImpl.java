package com.ibm.cfm.rest;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base of the data objects that are stored with a numeric id and a last update time, which the
 * updates check. Messages added for the caller are written to JSON only when there are any.
 */
public class DataImpl extends BaseDataImpl {

	private static final long serialVersionUID = 1L;

	public Integer id;
	public Long lastUpdateDate;

	private List<RestMessage> messages = new ArrayList<RestMessage>();

	public DataImpl() {
		super();
	}

	public void addMessage(RestMessage message) {
		messages.add(message);
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public List<RestMessage> getMessages() {
		return messages;
	}
}
