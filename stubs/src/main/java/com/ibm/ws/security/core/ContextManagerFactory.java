// Stand-in for the application server's security context manager factory.
package com.ibm.ws.security.core;

public class ContextManagerFactory {

	private static final ContextManager instance = new ContextManager();

	private ContextManagerFactory() {
	}

	public static ContextManager getInstance() {
		return instance;
	}
}
