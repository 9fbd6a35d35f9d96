package com.ibm.cfm.fileservices;

/**
 * Thrown when a document store cannot do what it was asked.
 */
public class FileServicesException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileServicesException(String message) {
		super(message);
	}

	public FileServicesException(Throwable cause) {
		super(cause);
	}
}
