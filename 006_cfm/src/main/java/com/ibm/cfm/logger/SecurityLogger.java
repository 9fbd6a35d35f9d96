package com.ibm.cfm.logger;

/**
 * Logger of the security services (log4j category com.ibm.cfm.security).
 */
public class SecurityLogger extends BaseLogger {

	private static final SecurityLogger singleton = new SecurityLogger();

	private SecurityLogger() {
		super("com.ibm.cfm.security");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
