package com.ibm.cfm.jdbc.utils;

/**
 * Thrown when a row could not be updated, e.g. because it was changed since it was read. Not an SQLException, so callers can catch both.
 */
public class JdbcUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public JdbcUpdateException() {
		super();
	}

	public JdbcUpdateException(String message) {
		super(message);
	}

	public JdbcUpdateException(Throwable cause) {
		super(cause);
	}

	public JdbcUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
