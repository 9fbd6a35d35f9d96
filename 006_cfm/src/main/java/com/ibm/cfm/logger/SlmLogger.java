package com.ibm.cfm.logger;

/**
 * Logger of the slm services (log4j category com.ibm.cfm.slm).
 */
public class SlmLogger extends BaseLogger {

	private static final SlmLogger singleton = new SlmLogger();

	private SlmLogger() {
		super("com.ibm.cfm.slm");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
