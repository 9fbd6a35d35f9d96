/*
 * Registry group identified only by its name; equals and hashCode both use the name alone, so
 * groups with the same name match in sets and maps, and two null names are equal.
 */
package com.ibm.cfm.user;

import com.ibm.cfm.rest.IData;

/**
 * A user registry group, known by its name.
 */
public class Group implements IData
{
	private static final long serialVersionUID = 1L;

	private String name;

	public Group()
	{
	}

	public Group(String name)
	{
		this.name = name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		// The exact class comparison means an instance of a subclass never equals a Group.
		if (obj == null || getClass() != obj.getClass()) return false;
		Group other = (Group) obj;
		return (name == null) ? other.name == null : name.equals(other.name);
	}

	@Override
	public int hashCode()
	{
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public String toString()
	{
		return "Group [name=" + name + "]";
	}
}
