// Stand-in for the installer's custom-panel API: a list of which several elements are chosen.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;

public class TemplateMultiSelectList extends TemplateWidget {
	TemplateMultiSelectList(UserData data) {
		super("multiple select list", null, data, null);
	}

	public TemplateWidget element(String label, String value) {
		add(new TemplateWidget("item", label, null, value));
		return this;
	}
}
