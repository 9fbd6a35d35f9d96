// Stand-in for the application server's security API: runs an action as a subject.
package com.ibm.websphere.security.auth;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

public class WSSubject {

	private WSSubject() {
	}

	/**
	 * Runs the action (this stand-in has no identities to switch to) and returns its result.
	 */
	public static Object doAs(Subject subject, PrivilegedExceptionAction<?> action) throws PrivilegedActionException {
		try {
			return action.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new PrivilegedActionException(e);
		}
	}
}
