package com.ibm.cfm.logger;

/**
 * The logger of the services. src names the caller: an object, its class or a text.
 */
public interface ISSLogger {

	public boolean isTraceEnabled();

	public void traceEntry(Object src, String method);

	public void traceExit(Object src, String method);

	public void traceExit(Object src, String method, Object result);

	public void trace(Object src, String method, String message);

	public void exception(Object src, String method, Throwable t);

	public void exception(Object src, String method, String message);
}
