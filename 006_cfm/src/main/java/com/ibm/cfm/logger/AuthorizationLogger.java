package com.ibm.cfm.logger;

/**
 * Logger of the authorization services (log4j category com.ibm.cfm.authorization).
 */
public class AuthorizationLogger extends BaseLogger {

	private static final AuthorizationLogger singleton = new AuthorizationLogger();

	private AuthorizationLogger() {
		super("com.ibm.cfm.authorization");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
