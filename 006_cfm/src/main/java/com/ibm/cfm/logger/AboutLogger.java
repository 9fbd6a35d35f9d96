package com.ibm.cfm.logger;

/**
 * Logger of the about services (log4j category com.ibm.cfm.about).
 */
public class AboutLogger extends BaseLogger {

	private static final AboutLogger singleton = new AboutLogger();

	private AboutLogger() {
		super("com.ibm.cfm.about");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
