package com.ibm.cfm.logger;

/**
 * Logger of the file services (log4j category com.ibm.cfm.file).
 */
public class FileLogger extends BaseLogger {

	private static final FileLogger singleton = new FileLogger();

	private FileLogger() {
		super("com.ibm.cfm.file");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
