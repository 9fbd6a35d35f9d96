// Stand-in for the application server's user registry API: any other registry failure.
package com.ibm.websphere.security;

@SuppressWarnings("serial")
public class CustomRegistryException extends Exception {

	public CustomRegistryException(String message) {
		super(message);
	}

	public CustomRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
