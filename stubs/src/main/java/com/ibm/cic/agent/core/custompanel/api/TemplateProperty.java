// Stand-in for the installer's custom-panel API: a text field with a label.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;

public class TemplateProperty extends TemplateText {
	TemplateProperty(UserData data, String label) {
		super("property", label, data);
	}

	@Override
	public TemplateProperty style(Enum<?> style) {
		look(style);
		return this;
	}

	@Override
	public TemplateProperty description(String description) {
		super.description(description);
		return this;
	}
}
