package com.ibm.cfm.rest;

import java.io.Serializable;

/**
 * A message of a REST response: its id and its text in the caller's language. JSON
 * {"messageId","i18nMessageText"}.
 */
public class RestMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public String messageId;
	public String i18nMessageText;

	public RestMessage() {
		super();
	}

	public RestMessage(String messageId, String i18nMessageText) {
		this.messageId = messageId;
		this.i18nMessageText = i18nMessageText;
	}

	@Override
	public String toString() {
		return messageId + ": " + i18nMessageText;
	}
}
