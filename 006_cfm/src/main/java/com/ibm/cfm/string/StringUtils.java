package com.ibm.cfm.string;

import com.ibm.icu.text.Bidi;

/**
 * String helpers.
 */
public class StringUtils {

	private StringUtils() {
		super();
	}

	/**
	 * Escapes the HTML characters & < > and '. Double quotes and backslashes pass unchanged, since
	 * the text may be JSON that is parsed later.
	 */
	public static String escapeXSSCharacters(String s) {
		if (s == null)
			return null;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * True when the first strong character of the text is right-to-left; a text without one gives
	 * defaultIsRTL.
	 */
	public static boolean isRTL(String text, boolean defaultIsRTL) {
		if (text == null)
			return defaultIsRTL;
		byte direction = Bidi.getBaseDirection(text);
		if (direction == Bidi.NEUTRAL)
			return defaultIsRTL;
		return direction == Bidi.RTL;
	}

	/**
	 * Joins a folder and a sub path with one "/".
	 */
	public static String makePath(String dir, String sub) {
		if (dir == null || dir.isEmpty())
			return sub;
		if (sub == null || sub.isEmpty())
			return dir;
		boolean dirSlash = dir.endsWith("/") || dir.endsWith("\\");
		boolean subSlash = sub.startsWith("/") || sub.startsWith("\\");
		if (dirSlash && subSlash)
			return dir + sub.substring(1);
		if (dirSlash || subSlash)
			return dir + sub;
		return dir + "/" + sub;
	}
}
