// Stand-in for the installer's custom-panel API: a list of which one element is chosen.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;

public class TemplateSingleSelectList extends TemplateWidget {
	TemplateSingleSelectList(UserData data) {
		super("drop-down list", null, data, null);
	}

	/** Choosing the element stores value in the list's data. */
	public TemplateWidget element(String label, String value) {
		add(new TemplateWidget("item", label, null, value));
		return this;
	}

	public TemplateSingleSelectList simpleList(boolean simple) {
		kind = simple ? "single select list" : "drop-down list";
		return this;
	}

	public TemplateWidget clear() {
		children.clear();
		return this;
	}
}
