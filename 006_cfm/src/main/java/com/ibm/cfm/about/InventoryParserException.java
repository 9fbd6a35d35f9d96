package com.ibm.cfm.about;

/**
 * Thrown when the inventory tag files cannot be gathered or parsed.
 */
public class InventoryParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public InventoryParserException(Throwable cause) {
		super(cause);
	}
}
