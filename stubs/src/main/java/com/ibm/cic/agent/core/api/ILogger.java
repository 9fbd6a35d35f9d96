// Stand-in for the installer's custom-panel API: a named log.
package com.ibm.cic.agent.core.api;

public interface ILogger {
	void log(ILogLevel level, String message);
}
