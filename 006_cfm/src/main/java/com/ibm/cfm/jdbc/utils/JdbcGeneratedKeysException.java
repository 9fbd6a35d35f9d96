package com.ibm.cfm.jdbc.utils;

/**
 * Thrown when the database did not return the generated key of an inserted row. Not an SQLException, so callers can catch both.
 */
public class JdbcGeneratedKeysException extends Exception {

	private static final long serialVersionUID = 1L;

	public JdbcGeneratedKeysException() {
		super();
	}

	public JdbcGeneratedKeysException(String message) {
		super(message);
	}

	public JdbcGeneratedKeysException(Throwable cause) {
		super(cause);
	}

	public JdbcGeneratedKeysException(String message, Throwable cause) {
		super(message, cause);
	}
}
