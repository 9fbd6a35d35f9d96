package com.ibm.cfm.rest;

import java.util.HashMap;

/**
 * Options that a resource hands to a data service, e.g. "IBM-I18n-Collections" = true.
 */
public class ServiceConfiguration extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public ServiceConfiguration() {
		super();
	}

	/**
	 * True when the option is Boolean.TRUE or the text "true" (any case).
	 */
	public boolean isTrue(String key) {
		Object value = get(key);
		return Boolean.TRUE.equals(value) || (value != null && "true".equalsIgnoreCase(value.toString()));
	}
}
