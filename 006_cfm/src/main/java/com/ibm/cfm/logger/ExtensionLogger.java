package com.ibm.cfm.logger;

/**
 * Logger of the extension services (log4j category com.ibm.cfm.extension).
 */
public class ExtensionLogger extends BaseLogger {

	private static final ExtensionLogger singleton = new ExtensionLogger();

	private ExtensionLogger() {
		super("com.ibm.cfm.extension");
	}

	public static ISSLogger singleton() {
		return singleton;
	}
}
