package com.ibm.cfm.logger;

/**
 * Logger of the export services (log4j category com.ibm.cfm.export).
 */
public class ExportLogger extends BaseLogger {

	private static final ExportLogger singleton = new ExportLogger();

	private ExportLogger() {
		super("com.ibm.cfm.export");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
