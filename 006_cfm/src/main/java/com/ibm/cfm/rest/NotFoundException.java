/*
 * Checked exception for an object that does not exist; every constructor forwards its argument to
 * RestException.
 */
package com.ibm.cfm.rest;

/**
 * Thrown when the object does not exist (404).
 */
public class NotFoundException extends RestException {

	private static final long serialVersionUID = 1L;

	public NotFoundException() {
		super();
	}

	public NotFoundException(String message) {
		super(message);
	}

	public NotFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * The message becomes both the exception text and an entry of the response messages.
	 */
	public NotFoundException(RestMessage message) {
		super(message);
	}
}
