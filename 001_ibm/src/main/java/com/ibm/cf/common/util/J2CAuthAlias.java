package com.ibm.cf.common.util;

import com.ibm.cfm.appserver.AuthData;

import java.io.IOException;
import java.net.PasswordAuthentication;

/**
 * A J2C authentication alias of the application server: the user and password stored under its
 * name.
 */
public class J2CAuthAlias {

	private final String aliasName;

	public J2CAuthAlias(String aliasName) {
		this.aliasName = aliasName;
	}

	/**
	 * @return the user and password of the alias
	 * @throws IOException when the application server has no such alias
	 */
	public PasswordAuthentication getCredentials() throws IOException {
		return AuthData.get(aliasName);
	}
}
