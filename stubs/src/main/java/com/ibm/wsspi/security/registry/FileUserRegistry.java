// Stand-in for the application server's user registry and member directory data: users,
// passwords and groups read from a users file (lines "user: password, group, group"), person
// attributes kept in memory.
package com.ibm.wsspi.security.registry;

import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class FileUserRegistry implements UserRegistry {

	private static final String UNIQUE_ID_PREFIX = "user:cfm/";
	private static final String UNIQUE_NAME_FORMAT = "uid=%s,o=cfm";

	private final Map<String, String> passwords = new LinkedHashMap<String, String>();
	private final Map<String, List<String>> userGroups = new LinkedHashMap<String, List<String>>();
	private final Map<String, Map<String, Object>> persons = new HashMap<String, Map<String, Object>>();

	public FileUserRegistry(String usersFile) throws CustomRegistryException {
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(usersFile)) {
			users.load(in);
		} catch (IOException e) {
			throw new CustomRegistryException("cannot read users file " + usersFile, e);
		}
		for (String user : new TreeSet<String>(users.stringPropertyNames())) {
			String[] fields = users.getProperty(user).split(",");
			passwords.put(user, fields[0].trim());
			List<String> groups = new ArrayList<String>();
			for (int i = 1; i < fields.length; i++) {
				if (!fields[i].trim().isEmpty()) groups.add(fields[i].trim());
			}
			userGroups.put(user, groups);
			persons.put(user, new HashMap<String, Object>());
		}
	}

	private String user(String uid) throws EntryNotFoundException {
		if (uid == null || !passwords.containsKey(uid)) throw new EntryNotFoundException("no user " + uid);
		return uid;
	}

	@Override
	public synchronized String getUserDisplayName(String uid) throws EntryNotFoundException {
		return user(uid);
	}

	@Override
	public synchronized String getUniqueUserId(String uid) throws EntryNotFoundException {
		return UNIQUE_ID_PREFIX + String.format(UNIQUE_NAME_FORMAT, user(uid));
	}

	@Override
	public synchronized String checkPassword(String uid, String password) throws CustomRegistryException {
		// A wrong or missing password gives CustomRegistryException in this stub, unlike the
		// application server's user registry, which signals a failed password check with
		// PasswordCheckFailedException.
		if (uid == null || password == null || !password.equals(passwords.get(uid))) {
			throw new CustomRegistryException("password check failed for " + uid);
		}
		return uid;
	}

	@Override
	public synchronized List<String> getGroupsForUser(String uid) throws EntryNotFoundException {
		return new ArrayList<String>(userGroups.get(user(uid)));
	}

	@Override
	public synchronized String getGroupDisplayName(String group) throws EntryNotFoundException {
		members(group);
		return group;
	}

	@Override
	public synchronized Result getUsersForGroup(String group, int limit) throws EntryNotFoundException {
		List<String> members = members(group);
		Result result = new Result();
		if (limit > 0 && members.size() > limit) {
			members = new ArrayList<String>(members.subList(0, limit));
			result.setHasMore();
		}
		result.setList(members);
		return result;
	}

	private List<String> members(String group) throws EntryNotFoundException {
		List<String> members = new ArrayList<String>();
		for (Map.Entry<String, List<String>> entry : userGroups.entrySet()) {
			if (entry.getValue().contains(group)) members.add(entry.getKey());
		}
		if (members.isEmpty()) throw new EntryNotFoundException("no group " + group);
		return members;
	}

	/** @return the uid of the user with this unique name ("uid=...,o=cfm") */
	public synchronized String getUserOfUniqueName(String uniqueName) throws EntryNotFoundException {
		for (String uid : passwords.keySet()) {
			if (String.format(UNIQUE_NAME_FORMAT, uid).equals(uniqueName)) return uid;
		}
		throw new EntryNotFoundException("no user with unique name " + uniqueName);
	}

	/** @return a copy of the person attributes of the user (String or List of String values) */
	public synchronized Map<String, Object> getPersonAttributes(String uid) throws EntryNotFoundException {
		return new HashMap<String, Object>(persons.get(user(uid)));
	}

	public synchronized void setPersonAttribute(String uid, String name, Object value) throws EntryNotFoundException {
		persons.get(user(uid)).put(name, value);
	}

	public synchronized void setPassword(String uid, String password) throws EntryNotFoundException {
		passwords.put(user(uid), password);
	}
}
