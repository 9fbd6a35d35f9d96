/*
 * Reads licence choices from a UTF-8 text file, one choice per line, splits each line on commas
 * into a title, a tag and description parts, and turns the description parts into indented text;
 * License builds one radio button from each entry that parse returns.
 */
package com.ibm.cf.panels;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

public class LicenceType {
	private String title;
	private String tag;
	private ArrayList<String> description;

	public LicenceType(String title, String tag, ArrayList<String> desc) {
		this.title = title.trim();
		this.tag = tag.trim();
		this.description = desc;
	}

	/**
	 * Every line yields exactly one entry, even a malformed one: a line with no comma, including
	 * an empty line, gets an empty title and tag and only a printed message. For example, "Full,
	 * FULL, a, b" gives title "Full", tag "FULL" and description [" a", " b"]. A comma inside the
	 * description text therefore splits it into further parts.
	 */
	public static ArrayList<LicenceType> parse(String filePath) throws Exception {
		ArrayList<LicenceType> myLicenses = new ArrayList<LicenceType>();
		Scanner scanner = new Scanner(new File(filePath), "UTF-8");
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			ArrayList<String> elements = new ArrayList<String>(Arrays.asList(line.trim().split(",")));
			String title = "";
			String tag = "";
			ArrayList<String> description = new ArrayList<String>();
			if (elements.size() > 1) {
				title = elements.get(0);
				tag = elements.get(1);
			} else {
				System.out.println("Invalid Licence Line - '" + line + "' missing title/tag elements.");
			}
			if (elements.size() > 2) {
				description = new ArrayList<String>(elements.subList(2, elements.size()));
			}
			myLicenses.add(new LicenceType(title, tag, description));
		}
		scanner.close();
		return myLicenses;
	}

	public String getTitle() {
		return title;
	}

	public String getTag() {
		return tag;
	}

	public ArrayList<String> getDescriptionLines() {
		return description;
	}

	/**
	 * Puts four spaces before each part and joins the parts with newlines. Every part except the
	 * last is trimmed, so the last keeps the space left by the comma split: [" a", " b"] becomes "
	 * a\n     b". An empty description gives "".
	 */
	public String getDescription() {
		StringBuffer desc = new StringBuffer("");
		if (description.isEmpty()) {
			return desc.toString();
		}
		for (int i = 0; i < description.size() - 1; i++) {
			desc.append("    " + description.get(i).trim() + "\n");
		}
		desc.append("    " + description.get(description.size() - 1));
		return desc.toString();
	}
}
