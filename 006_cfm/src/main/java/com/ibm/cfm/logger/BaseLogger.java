/*
 * Turns each ISSLogger call into one log4j message that starts with the caller's name and method;
 * trace calls write only when TRACE is on for the category.
 */
package com.ibm.cfm.logger;

import org.apache.log4j.Logger;

/**
 * ISSLogger over a log4j category: traces at TRACE, exceptions at ERROR.
 */
public class BaseLogger implements ISSLogger {

	private final Logger log;

	protected BaseLogger(String category) {
		this.log = Logger.getLogger(category);
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	/**
	 * Checks the level first so the prefix and message text are not built while tracing is off.
	 */
	public void traceEntry(Object src, String method) {
		if (log.isTraceEnabled())
			log.trace(prefix(src, method) + "entry");
	}

	public void traceExit(Object src, String method) {
		if (log.isTraceEnabled())
			log.trace(prefix(src, method) + "exit");
	}

	public void traceExit(Object src, String method, Object result) {
		if (log.isTraceEnabled())
			log.trace(prefix(src, method) + "exit " + result);
	}

	public void trace(Object src, String method, String message) {
		if (log.isTraceEnabled())
			log.trace(prefix(src, method) + message);
	}

	/**
	 * Logs at ERROR whatever the trace level; the text is the prefix plus t's toString, and t is
	 * passed so its stack trace is written too.
	 */
	public void exception(Object src, String method, Throwable t) {
		log.error(prefix(src, method) + t, t);
	}

	public void exception(Object src, String method, String message) {
		log.error(prefix(src, method) + message);
	}

	/**
	 * A Class gives its name, a String is used as it is, null gives "null", and any other object
	 * gives its class name; e.g. src "X" and method "get" give "X.get ".
	 */
	private static String prefix(Object src, String method) {
		String name;
		if (src instanceof Class)
			name = ((Class<?>) src).getName();
		else if (src instanceof String || src == null)
			name = String.valueOf(src);
		else
			name = src.getClass().getName();
		return name + "." + method + " ";
	}
}
