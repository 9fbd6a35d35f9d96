// Stand-in for the application server's authentication data (the user and password stored under
// an alias name): read from an auth data file, lines "alias: user, password".
package com.ibm.cfm.appserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.util.Properties;

public class AuthData {

	private AuthData() {
	}

	/**
	 * @param alias the alias name
	 * @return the user and password of the alias, read from the file named by the system property
	 *         cfm.authdata.file (default stubs/authdata.properties)
	 * @throws IOException when the file cannot be read or has no such alias
	 */
	public static PasswordAuthentication get(String alias) throws IOException {
		String file = System.getProperty("cfm.authdata.file", "stubs/authdata.properties");
		Properties entries = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			entries.load(in);
		}
		String entry = entries.getProperty(alias);
		if (entry == null || entry.indexOf(',') < 0) {
			throw new IOException("no auth data " + alias + " in " + file);
		}
		int comma = entry.indexOf(',');
		return new PasswordAuthentication(entry.substring(0, comma).trim(), entry.substring(comma + 1).trim().toCharArray());
	}
}
