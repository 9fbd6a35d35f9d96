package com.ibm.cfm.logger;

/**
 * Logger of the theme services (log4j category com.ibm.cfm.theme).
 */
public class ThemeLogger extends BaseLogger {

	private static final ThemeLogger singleton = new ThemeLogger();

	private ThemeLogger() {
		super("com.ibm.cfm.theme");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
