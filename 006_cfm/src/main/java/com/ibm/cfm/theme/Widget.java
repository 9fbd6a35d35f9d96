package com.ibm.cfm.theme;

import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;
import com.ibm.cfm.rest.BaseDataImpl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A widget placed in one region of a page (top, bottom, leading, trailing, center). The page
 * stores it as JSON; every property it holds is kept and written back out in the same order.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Widget extends BaseDataImpl
{
	private static final long serialVersionUID = 1L;

	private static final ISSLogger logger = ThemeLogger.singleton();
	private static final Class<Widget> thisClass = Widget.class;

	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public static Widget toObject(String s) throws IOException
	{
		final String fn = "toObject";
		try
		{
			logger.traceEntry(thisClass, fn);
			if (logger.isTraceEnabled()) logger.trace(thisClass, fn, "s="+ s);
			return JSONUtils.objectMapper.readValue(s, Widget.class);
		}
		finally
		{
			logger.traceExit(thisClass, fn);
		}
	}

	@JsonAnyGetter
	public Map<String, Object> getProperties()
	{
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName()+ " "+ properties;
	}
}
