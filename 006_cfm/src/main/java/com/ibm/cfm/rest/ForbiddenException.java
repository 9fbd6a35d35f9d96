package com.ibm.cfm.rest;

/**
 * Thrown when the caller may not do this (403).
 */
public class ForbiddenException extends RestException {

	private static final long serialVersionUID = 1L;

	public ForbiddenException() {
		super();
	}

	public ForbiddenException(String message) {
		super(message);
	}

	public ForbiddenException(Throwable cause) {
		super(cause);
	}

	public ForbiddenException(RestMessage message) {
		super(message);
	}
}
