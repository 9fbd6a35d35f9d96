package com.ibm.cfm.logger;

/**
 * Logger of the sysprop services (log4j category com.ibm.cfm.sysprop).
 */
public class SyspropLogger extends BaseLogger {

	private static final SyspropLogger singleton = new SyspropLogger();

	private SyspropLogger() {
		super("com.ibm.cfm.sysprop");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
