package com.ibm.cfm.theme;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.json.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * An entry of a page's user or help menu: a label given as i18n group/key, which the theme data
 * service localizes, and the other properties of the entry (url, action, ...) passed through.
 */
abstract class Menu extends Widget
{
	private static final long serialVersionUID = 1L;

	public I18nCollection label;

	/**
	 * Reads a JSON array of menu entries; a null column gives an empty list.
	 */
	static <T extends Menu> List<T> toList(String s, TypeReference<List<T>> type) throws IOException
	{
		if (s == null)
			return new ArrayList<T>();
		return JSONUtils.objectMapper.readValue(s, type);
	}
}
