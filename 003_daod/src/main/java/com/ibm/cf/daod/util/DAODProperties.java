/*
 * Loads a named properties resource into a string map and answers lookups by key. The map is
 * static, so each new instance replaces the entries that every instance sees.
 */
package com.ibm.cf.daod.util;

import com.garmetro.utils.ResourceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class DAODProperties {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nPID 5725-P56\n\n(C) Copyright IBM Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static Map<String, String> mMap = null;

	public DAODProperties(String propertyResource) {
		mMap = new HashMap<String, String>();

		Properties props = ResourceHelper.loadPropertiesResource(propertyResource);
		for (String name: props.stringPropertyNames())
			mMap.put(name, props.getProperty(name));

	   }
	public String property(String symbol) {
		// Returns null when no instance has been built yet, when the loaded resource held no
		// entries, or when the key is absent.
		return( (mMap!=null && !mMap.isEmpty())?mMap.get(symbol):null);
	}
}
