package com.ibm.cfm.logger;

/**
 * Logger of the common services (log4j category com.ibm.cfm.common).
 */
public class CommonLogger extends BaseLogger {

	private static final CommonLogger singleton = new CommonLogger();

	private CommonLogger() {
		super("com.ibm.cfm.common");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
