/*
 * Role record pairing a role name with the names of the groups that hold it; the group list is
 * stored and returned as given, not copied.
 */
package com.ibm.cfm.user;

import com.ibm.cfm.rest.IData;

import java.util.List;

/**
 * A CF role and the registry groups whose members hold it (CF.REG.RoleGroups).
 */
public class Role implements IData
{
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Null until setGroups is called, since neither constructor sets it.
	 */
	private List<String> groups;

	public Role()
	{
	}

	public Role(String name)
	{
		this.name = name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<String> getGroups() { return groups; }
	public void setGroups(List<String> groups) { this.groups = groups; }

	@Override
	public String toString()
	{
		return "Role [name=" + name + ", groups=" + groups + "]";
	}
}
