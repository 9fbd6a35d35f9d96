package com.ibm.cfm.user;

import java.io.Serializable;

/**
 * What the UI shows for one role of a user: the localized role name and the role's start page.
 */
public class RoleMetaData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String i18nName;
	public String page;

	public RoleMetaData()
	{
	}

	public RoleMetaData(String roleName)
	{
		this.name = roleName;
	}

	@Override
	public String toString()
	{
		return "RoleMetaData [name=" + name + ", i18nName=" + i18nName + ", page=" + page + "]";
	}
}
