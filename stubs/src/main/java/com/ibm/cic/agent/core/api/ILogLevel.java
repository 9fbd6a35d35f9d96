// Stand-in for the installer's custom-panel API: log levels.
package com.ibm.cic.agent.core.api;

import java.util.logging.Level;

public enum ILogLevel {
	ERROR(Level.SEVERE);

	final Level level;

	ILogLevel(Level level) {
		this.level = level;
	}
}
