package com.ibm.cfm.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base of the checked REST exceptions. Each one carries the messages that handleException
 * returns in the error response. None of the REST exceptions extends another, so callers can catch
 * them in any order.
 */
public abstract class RestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<RestMessage> messages = new ArrayList<RestMessage>();

	protected RestException() {
		super();
	}

	protected RestException(String message) {
		super(message);
	}

	protected RestException(Throwable cause) {
		super(cause);
	}

	protected RestException(RestMessage message) {
		super(message == null ? null : message.i18nMessageText);
		addMessage(message);
	}

	public void addMessage(RestMessage message) {
		if (message != null)
			messages.add(message);
	}

	public List<RestMessage> getMessages() {
		return messages;
	}
}
