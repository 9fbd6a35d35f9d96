package com.ibm.cfm.exceptions;

/**
 * General checked exception of the services.
 */
public class ISSException extends Exception {

	private static final long serialVersionUID = 1L;

	public ISSException(String message) {
		super(message);
	}
}
