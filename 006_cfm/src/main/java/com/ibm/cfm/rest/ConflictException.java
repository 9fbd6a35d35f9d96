package com.ibm.cfm.rest;

/**
 * Thrown when the object was changed by someone else (409).
 */
public class ConflictException extends RestException {

	private static final long serialVersionUID = 1L;

	public ConflictException() {
		super();
	}

	public ConflictException(String message) {
		super(message);
	}

	public ConflictException(Throwable cause) {
		super(cause);
	}

	public ConflictException(RestMessage message) {
		super(message);
	}
}
