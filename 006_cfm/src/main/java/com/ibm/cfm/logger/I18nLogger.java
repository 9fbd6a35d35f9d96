package com.ibm.cfm.logger;

/**
 * Logger of the i18n services (log4j category com.ibm.cfm.i18n).
 */
public class I18nLogger extends BaseLogger {

	private static final I18nLogger singleton = new I18nLogger();

	private I18nLogger() {
		super("com.ibm.cfm.i18n");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
