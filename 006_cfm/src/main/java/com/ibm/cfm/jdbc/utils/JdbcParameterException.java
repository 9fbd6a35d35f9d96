package com.ibm.cfm.jdbc.utils;

/**
 * Thrown when a JDBC call is given a missing or bad value. Not an SQLException, so callers can catch both.
 */
public class JdbcParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public JdbcParameterException() {
		super();
	}

	public JdbcParameterException(String message) {
		super(message);
	}

	public JdbcParameterException(Throwable cause) {
		super(cause);
	}

	public JdbcParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
