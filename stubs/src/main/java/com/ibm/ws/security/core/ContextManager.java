// Stand-in for the application server's security context manager.
package com.ibm.ws.security.core;

import javax.security.auth.Subject;

public class ContextManager {

	private final Subject serverSubject = new Subject();

	/** @return the subject the server itself runs as */
	public Subject getServerSubject() {
		return serverSubject;
	}
}
