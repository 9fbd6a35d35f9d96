package com.ibm.cfm.userattribute;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.rest.DataImpl;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A user profile attribute (cfconfig.profile_attributes_all). The stored description and label
 * (i18n JSON {"group","key"} or plain text) are kept in _description and _label; description and
 * label carry their localized form.
 */
public class UserAttribute extends DataImpl
{
	private static final long serialVersionUID = 1L;

	public int custom;
	public int required;
	public String dataType;
	public String defaultValue;
	@JsonIgnore
	public String _description;
	@JsonIgnore
	public String _label;
	public String displayPane;
	public String ldapName;
	public String name;
	public String storeData;
	public I18nCollection description;
	public I18nCollection label;

	public Integer getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return "UserAttribute [id=" + id + ", name=" + name + ", custom=" + custom + ", required=" + required
				+ ", dataType=" + dataType + ", defaultValue=" + defaultValue + ", description=" + _description
				+ ", label=" + _label + ", displayPane=" + displayPane + ", ldapName=" + ldapName + ", storeData="
				+ storeData + ", lastUpdateDate=" + lastUpdateDate + "]";
	}
}
