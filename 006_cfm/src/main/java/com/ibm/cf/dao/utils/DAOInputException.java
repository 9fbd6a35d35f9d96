package com.ibm.cf.dao.utils;

/**
 * A data access request with missing or invalid input.
 */
public class DAOInputException extends DAOException {
	private static final long serialVersionUID = 1L;

	public DAOInputException(String message) {
		super(message);
	}

	public DAOInputException(String message, Throwable cause) {
		super(message, cause);
	}
}
