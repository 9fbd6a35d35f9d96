package com.ibm.cfm.logger;

/**
 * Logger of the userattribute services (log4j category com.ibm.cfm.userattribute).
 */
public class UserAttributeLogger extends BaseLogger {

	private static final UserAttributeLogger singleton = new UserAttributeLogger();

	private UserAttributeLogger() {
		super("com.ibm.cfm.userattribute");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
