package com.ibm.cfm.logger;

/**
 * Logger of the journal services (log4j category com.ibm.cfm.journal).
 */
public class JournalLogger extends BaseLogger {

	private static final JournalLogger singleton = new JournalLogger();

	private JournalLogger() {
		super("com.ibm.cfm.journal");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
