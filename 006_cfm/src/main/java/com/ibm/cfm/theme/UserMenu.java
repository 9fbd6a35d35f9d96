/*
 * User-menu entry type; toList parses a JSON array of them and gives an empty list for null.
 */
package com.ibm.cfm.theme;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * An entry of a page's user menu.
 */
public class UserMenu extends Menu
{
	private static final long serialVersionUID = 1L;

	public static List<UserMenu> toList(String s) throws IOException
	{
		// The anonymous TypeReference keeps UserMenu as the element type.
		return toList(s, new TypeReference<List<UserMenu>>() {});
	}
}
