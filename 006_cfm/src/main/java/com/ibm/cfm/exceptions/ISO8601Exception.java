package com.ibm.cfm.exceptions;

/**
 * Thrown when a text is not an ISO 8601 date and time.
 */
public class ISO8601Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public ISO8601Exception(String message) {
		super(message);
	}

	public ISO8601Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
