package com.ibm.cfm.logger;

/**
 * Logger of the jdbc services (log4j category com.ibm.cfm.jdbc).
 */
public class JdbcLogger extends BaseLogger {

	private static final JdbcLogger singleton = new JdbcLogger();

	private JdbcLogger() {
		super("com.ibm.cfm.jdbc");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
