/*
 * RestException for a malformed request; its constructors only pass a message, cause or
 * RestMessage on to RestException.
 */
package com.ibm.cfm.rest;

/**
 * Thrown when the request is malformed (400).
 */
public class BadRequestException extends RestException {

	private static final long serialVersionUID = 1L;

	public BadRequestException() {
		super();
	}

	public BadRequestException(String message) {
		super(message);
	}

	public BadRequestException(Throwable cause) {
		super(cause);
	}

	public BadRequestException(RestMessage message) {
		super(message);
	}
}
