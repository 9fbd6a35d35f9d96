package com.ibm.cfm.i18n;

import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.rest.DataImpl;

import java.io.IOException;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One i18n resource: the value of a key of a group in one locale. Labels elsewhere hold the JSON
 * {"group","key"} of a resource, and the i18n cache holds resources as JSON text, so null members
 * are left out of the JSON.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Resource extends DataImpl
{
	private static final long serialVersionUID = 1L;

	public String group;
	public String key;
	/** lower case with a hyphen, e.g. "en" or "fr-ca" */
	public String locale;
	public String value;

	public Resource()
	{
		super();
	}

	public Resource(String group, String key)
	{
		this();
		this.group = group;
		this.key = key;
	}

	public static Resource toObject(String json) throws IOException
	{
		return JSONUtils.objectMapper.readValue(json, Resource.class);
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + ((id == null) ? 0 : id.hashCode());
		result = 31 * result + ((group == null) ? 0 : group.hashCode());
		result = 31 * result + ((locale == null) ? 0 : locale.hashCode());
		result = 31 * result + ((key == null) ? 0 : key.hashCode());
		result = 31 * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!super.equals(obj) || !(obj instanceof Resource)) return false;
		Resource other = (Resource) obj;
		return same(id, other.id) && same(group, other.group) && same(locale, other.locale)
				&& same(key, other.key) && same(value, other.value);
	}

	private static boolean same(Object a, Object b)
	{
		return (a == null) ? b == null : a.equals(b);
	}

	@Override
	public String toString()
	{
		return "Resource [id=" + id + ", group=" + group + ", locale=" + locale + ", key=" + key + ", value=" + value
				+ ", lastUpdateDate=" + lastUpdateDate + "]";
	}
}
