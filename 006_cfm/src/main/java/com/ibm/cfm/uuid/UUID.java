package com.ibm.cfm.uuid;

/**
 * Class to generate UUIDs through java.util.UUID.
 */
public class UUID {
    
    public static final String COPYRIGHT = "\n\n" +
        "Licensed Materials - Property of Sample Vendor\n\n" +
        "5725-P56\n\n" +
        "(C) Copyright Sample Vendor 2015  All Rights Reserved\n\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
    
	/**
	 * Protected so callers use the static method instead of creating instances.
	 */
	protected UUID() {
		super();
	}
	
	/**
	 * Produces a new random UUID in its string form.
	 */
	public static String createUUID() {
		java.util.UUID uuid = java.util.UUID.randomUUID();
		// Yields the 36-character form: hyphen-separated groups of 8-4-4-4-12 lowercase hex
		// digits.
		return uuid.toString();
	}
	
}
