/*
 * Checked wrapper for data access failures; the DAOs pass the SQLException as the cause, so its
 * SQL state stays reachable.
 */
package com.ibm.cf.dao.utils;

/**
 * A data access failure.
 */
public class DAOException extends Exception {
	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}

	public DAOException(Throwable cause) {
		super(cause);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
