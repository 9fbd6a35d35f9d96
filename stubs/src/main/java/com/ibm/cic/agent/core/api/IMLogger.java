// Stand-in for the installer's custom-panel API: the installer's logs, written here to java.util.logging.
package com.ibm.cic.agent.core.api;

import java.util.logging.Logger;

public class IMLogger implements ILogger {
	private final Logger logger;

	private IMLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public static ILogger getLogger(String name) {
		return new IMLogger(name);
	}

	public void log(ILogLevel level, String message) {
		logger.log(level.level, message);
	}
}
