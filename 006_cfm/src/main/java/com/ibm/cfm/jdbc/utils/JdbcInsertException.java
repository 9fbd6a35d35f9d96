package com.ibm.cfm.jdbc.utils;

/**
 * Thrown when a row could not be inserted. Not an SQLException, so callers can catch both.
 */
public class JdbcInsertException extends Exception {

	private static final long serialVersionUID = 1L;

	public JdbcInsertException() {
		super();
	}

	public JdbcInsertException(String message) {
		super(message);
	}

	public JdbcInsertException(Throwable cause) {
		super(cause);
	}

	public JdbcInsertException(String message, Throwable cause) {
		super(message, cause);
	}
}
