/*
 * Maps an arbitrary "#RRGGBB" colour onto the nearest colour in a fixed palette of named web
 * colours. convert parses the three hex channel pairs and compares them against each palette entry
 * using a brightness-weighted distance. It returns the closest palette hex value, or the input
 * itself when it already appears in the palette. Entry and exit tracing go through the shared
 * logger.
 */
package com.ibm.cfm.color;

import com.ibm.cfm.logger.CommonLogger;
import com.ibm.cfm.logger.ISSLogger;

/**
 * This class defines the set of colors that should be used when displaying data
 * for CFM.  
 */
public class ColorPalette {

	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static final ISSLogger logger = CommonLogger.singleton();	
	private static final Class<ColorPalette> thisClass = com.ibm.cfm.color.ColorPalette.class;

	/**
	 * Ten rows of seven {name, hex} pairs, 70 entries in all. convert reads only index 1, the hex
	 * value, so each entry must be '#' followed by six hex digits.
	 */
	public static final String[][] PALETTE_10X7 = {
		{"White", "#FFFFFF"},	 	{"Seashell",  "#FFF5EE"},		{"Cornsilk", "#FFF8DC"}, 			{"LemonChiffon", "#FFFACD"}, 	{"LightYellow", "#FFFFE0"},		{"PaleGreen", "#98FB98"},			{"PaleTurquoise", "#AFEEEE"},
		{"LightCyan", "#E0FFFF"},	{"Lavender", "#E6E6FA"},		{"Plum", "#DDA0DD"},				{"LightGray", "#D3D3D3"},		{"Pink", "#FFC0CB"},			{"Bisque", "#FFE4C4"}, 				{"Moccasin", "#FFE4B5"},			
		{"Khaki", "#F0E68C"},	 	{"LightGreen", "#90EE90"},		{"LightSeaGreen", "#20B2AA"},		{"LightSkyBlue", "#87CEFA"},	{"CornflowerBlue", "#6495ED"},	{"Violet", "#EE82EE"}, 				{"Silver", "#C0C0C0"},				
		{"LightCoral", "#F08080"},	{"SandyBrown", "#F4A460"},		{"Orange", "#FFA500"},				{"PaleGoldenrod", "#EEE8AA"}, 	{"Chartreuse", "#7FFF00"},		{"MediumTurquoise", "#48D1CC"},		{"SkyBlue", "#87CEEB"},		
		{"MediumSlateBlue",	"#7B68EE"},	{"Orchid", "#DA70D6"},			{"Gray", "#808080"},				{"Red", "#FF0000"},				{"OrangeRed",	"#FF4500"},		{"DarkOrange",	"#FF8C00"}, 		{"Yellow", "#FFFF00"},		
		{"LimeGreen", "#32CD32"},	{"DarkSeaGreen", "#8FBC8F"},	{"RoyalBlue", "#4169E1"},		 	{"SlateBlue", "#6A5ACD"},		{"MediumOrchid", "#BA55D3"},	{"DimGray", "#696969"},				{"Crimson", "#DC143C"},		
		{"Chocolate", "#D2691E"},	{"Coral", "#FF7F50"},			{"Gold", "#FFD700"},				{"ForestGreen", "#228B22"},		{"SeaGreen", "#2E8B57"},		{"Blue", "#0000FF"},	 			{"BlueViolet", "#8A2BE2"},	
		{"DarkOrchid",	"#9932CC"},	{"DarkSlateGray", "#2F4F4F"},	{"Firebrick", "#B22222"},			{"SaddleBrown", "#8B4513"},		{"Sienna", "#A0522D"},			{"Olive", "#808000"},		 		{"Green",	"#008000"},		
		{"DarkCyan",	"#008B8B"}, {"MediumBlue", "#0000CD"},		{"DarkSlateBlue", "#483D8B"},		{"DarkMagenta",	"#8B008B"},		{"Black", "#000000"},			{"DarkRed", "#8B0000"}, 			{"Maroon", "#B03060"},		
		{"Brown", "#A52A2A"}, 		{"DarkOliveGreen", "#556B2F"}, 	{"DarkGreen",	"#006400"},		{"MidnightBlue", "#191970"},	{"Navy", "#000080"},			{"Indigo", "#4B0082"}, 				{"Purple", "#800080"}
	};

	/**
	 * This method converts a color in #RRGGBB form to the best match color in the
	 * PALETTE_10X7 color palette and returns the hex value of that palette color.
	 * Returns null if the color is not in #RRGGBB form.
	 */
	public static String convert(String color) {

		String methodName = "convertColor";
		boolean traceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(thisClass, methodName);
			if (traceEnabled) logger.trace(thisClass, methodName, "color=" + color);

			String result = null; 
			// Input that is null, lacks '#' or is not exactly seven characters long skips matching
			// and yields null. Non-hex digits in a correctly shaped string make parseInt throw
			// NumberFormatException, and the finally block still traces the exit.
			if ((color != null) && color.startsWith("#") && color.length() == "#RRGGBB".length()) {
				int red = Integer.parseInt(color.substring(1, 3), 16);
				int green = Integer.parseInt(color.substring(3, 5), 16);
				int blue = Integer.parseInt(color.substring(5, 7), 16);
				// The weights on the squared differences sum to 1.0, so no distance can exceed
				// 255. This initial minimum is therefore always beaten by the first palette entry,
				// which also replaces the "#000000" default.
				double min = 200000.0;
				result = "#000000";
				for (int i = 0; i < PALETTE_10X7.length; i++) {
					String test = PALETTE_10X7[i][1];
					// The match ignores case, and the caller's own string is returned with its
					// original casing.
					if (test.toLowerCase().equals(color.toLowerCase())) {
						result = color;
						break;
					} else {
						int testRed = Integer.parseInt(test.substring(1, 3), 16);
						int testGreen = Integer.parseInt(test.substring(3, 5), 16);
						int testBlue = Integer.parseInt(test.substring(5, 7), 16);
						int deltaRed = testRed - red;
						int deltaGreen = testGreen - green;
						int deltaBlue = testBlue - blue;
						// Green counts most and blue least. For example, "#FEFEFE" against White
						// "#FFFFFF" has deltas of 1, 1 and 1, giving sqrt(0.241+0.691+0.068) =
						// 1.0.
						double distance = Math.sqrt((0.241 * Math.pow(deltaRed, 2)) + (0.691 * Math.pow(deltaGreen, 2)) + (0.068 * Math.pow(deltaBlue, 2)));
						// Because the comparison is strict, a tie keeps the earlier palette entry.
						if (distance < min) {
							min = distance;
							result = test;
						}
					}
				}
			}
			if (traceEnabled) logger.trace(thisClass, methodName, "result=" + result);
			return result; 
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}

}
