/*
 * Checked exception for a failed service; every constructor hands its argument straight to
 * RestException.
 */
package com.ibm.cfm.rest;

/**
 * Thrown when the service failed (500).
 */
public class InternalServerErrorException extends RestException {

	private static final long serialVersionUID = 1L;

	public InternalServerErrorException() {
		super();
	}

	public InternalServerErrorException(String message) {
		super(message);
	}

	public InternalServerErrorException(Throwable cause) {
		super(cause);
	}

	/**
	 * RestException also keeps this message, so it appears in the error response body.
	 */
	public InternalServerErrorException(RestMessage message) {
		super(message);
	}
}
