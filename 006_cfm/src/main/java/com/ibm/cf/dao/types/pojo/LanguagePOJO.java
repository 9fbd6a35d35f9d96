package com.ibm.cf.dao.types.pojo;

/**
 * One row of cfconfig.languages: a language label such as "en_US".
 */
public class LanguagePOJO {

	private String label;

	public LanguagePOJO(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return "LanguagePOJO [label=" + label + "]";
	}
}
