// Stand-in for the application server's user registry API.
package com.ibm.websphere.security;

import java.util.List;

/**
 * A user registry: users, their passwords and the groups they belong to.
 */
public interface UserRegistry {

	/** @return the display name of the user with this security name */
	String getUserDisplayName(String userSecurityName) throws EntryNotFoundException, CustomRegistryException;

	/** @return the unique id of the user, "prefix/uniqueName" */
	String getUniqueUserId(String userSecurityName) throws EntryNotFoundException, CustomRegistryException;

	/** @return the security name of the user if the password is right */
	String checkPassword(String userSecurityName, String password) throws CustomRegistryException;

	/** @return the names of the groups of the user */
	@SuppressWarnings("rawtypes")
	List getGroupsForUser(String userSecurityName) throws EntryNotFoundException, CustomRegistryException;

	/** @return the display name of the group with this security name */
	String getGroupDisplayName(String groupSecurityName) throws EntryNotFoundException, CustomRegistryException;

	/** @return the security names of the members of the group, at most limit of them (0: all) */
	Result getUsersForGroup(String groupSecurityName, int limit) throws EntryNotFoundException, CustomRegistryException;
}
