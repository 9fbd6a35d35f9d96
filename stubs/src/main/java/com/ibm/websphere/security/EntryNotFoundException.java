// Stand-in for the application server's user registry API: no such user or group.
package com.ibm.websphere.security;

@SuppressWarnings("serial")
public class EntryNotFoundException extends Exception {

	public EntryNotFoundException(String message) {
		super(message);
	}
}
