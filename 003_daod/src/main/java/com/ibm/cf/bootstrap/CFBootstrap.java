package com.ibm.cf.bootstrap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Bootstrap settings for calling the CF REST services (the fact store), read from system properties:
 * CF.REST.APPSERVER.URL, the services' base URL (default http://127.0.0.1:9080/), and
 * CF.J2C.&lt;alias&gt;, the "user:password" of a J2C authentication alias.
 */
public final class CFBootstrap {

	private static Logger logger = LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
	private static String CLASS = CFBootstrap.class.getName();

	public static final String REST_URL_PROPERTY = "CF.REST.APPSERVER.URL";
	public static final String J2C_ALIAS_PROPERTY_PREFIX = "CF.J2C.";
	private static final String DEFAULT_REST_URL = "http://127.0.0.1:9080/";
	private static final String REST_J2C_ALIAS = "CFRESTUser";

	private CFBootstrap() {
	}

	/** The base URL of the CF REST services; the argument is not used. */
	public static String getCFWebServiceURL(String context) {
		String url = System.getProperty(REST_URL_PROPERTY, DEFAULT_REST_URL);
		if (logger.isTraceEnabled())
			logger.trace(CLASS + ".getCFWebServiceURL exit(" + url + ")");
		return url;
	}

	/** The J2C authentication alias for the CF REST services; the argument is not used. */
	public static String getCFWebServiceJ2CAlias(String context) {
		return REST_J2C_ALIAS;
	}

	/** The Basic Authorization header value for the alias, or null when there is no alias or it is not defined. */
	public static String getAuthHeader(String alias) {
		String credentials = alias == null ? null : System.getProperty(J2C_ALIAS_PROPERTY_PREFIX + alias);
		if (logger.isTraceEnabled())
			logger.trace(CLASS + ".getAuthHeader exit(" + alias + " : " + (credentials != null) + ")");
		if (credentials == null)
			return null;
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}
}
