package com.ibm.cfm.theme;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.rest.DataImpl;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A colour scheme of the theme pages, stored in cfconfig.theme_color_scheme under its name. The
 * underscore fields hold the raw column text (i18n group/key JSON, JSON arrays of css URLs); the
 * data service turns them into the label and css lists written to JSON.
 */
@JsonIgnoreProperties(
{ "_label", "_uncompressedDojoCss", "_compressedDojoCss", "_pageLoadStyle"
})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ColorScheme extends DataImpl
{
	private static final long serialVersionUID = 1L;

	public String name;
	public Boolean available;
	public I18nCollection label;
	public List<String> uncompressedDojoCss;
	public List<String> compressedDojoCss;
	public String bodyCssClass;
	public String thumbnailUrl;
	public String pageLoadStyle;
	protected String _label;
	protected String _uncompressedDojoCss;
	protected String _compressedDojoCss;
	protected String _pageLoadStyle;

	/**
	 * The name is the key of the row, so a scheme without one cannot be stored.
	 */
	public static boolean isValid(ColorScheme colorScheme)
	{
		return colorScheme != null && colorScheme.name != null;
	}

	@Override
	public String toString()
	{
		return String.format("ColorScheme [name=%s, available=%s, _label=%s, bodyCssClass=%s, lastUpdateDate=%s]",
				name, available, _label, bodyCssClass, lastUpdateDate);
	}
}
