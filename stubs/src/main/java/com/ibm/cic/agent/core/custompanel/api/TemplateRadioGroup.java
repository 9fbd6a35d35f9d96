// Stand-in for the installer's custom-panel API: a group of radio buttons bound to one value.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;

public class TemplateRadioGroup extends TemplateWidget {
	TemplateRadioGroup(UserData data) {
		super("radio group", null, data, null);
	}

	/** Choosing the button stores value in the group's data. */
	public TemplateSelectableWidget createRadioButton(String label, String value) {
		return add(new TemplateSelectableWidget("radio button", label, null, value));
	}
}
