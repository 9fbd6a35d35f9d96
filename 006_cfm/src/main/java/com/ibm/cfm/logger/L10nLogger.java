package com.ibm.cfm.logger;

/**
 * Logger of the l10n services (log4j category com.ibm.cfm.l10n).
 */
public class L10nLogger extends BaseLogger {

	private static final L10nLogger singleton = new L10nLogger();

	private L10nLogger() {
		super("com.ibm.cfm.l10n");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
