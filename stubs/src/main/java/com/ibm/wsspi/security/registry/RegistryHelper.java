// Stand-in for the application server's registry helper: hands out the user registry.
package com.ibm.wsspi.security.registry;

import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.UserRegistry;

public class RegistryHelper {

	private static FileUserRegistry registry;

	private RegistryHelper() {
	}

	/**
	 * @param realm ignored: there is one realm, read from the users file named by the system
	 *              property cfm.users.file (default stubs/users.properties)
	 */
	public static synchronized UserRegistry getUserRegistry(String realm) throws CustomRegistryException {
		if (registry == null) {
			registry = new FileUserRegistry(System.getProperty("cfm.users.file", "stubs/users.properties"));
		}
		return registry;
	}
}
