// Stand-in for the installer's custom-panel API: a check box or radio button.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;

public class TemplateSelectableWidget extends TemplateWidget {
	/** What happens to the widgets under this one when it is deselected. */
	public enum DeselectAction { NONE }

	TemplateSelectableWidget(String kind, String label, UserData data, String value) {
		super(kind, label, data, value);
	}

	public TemplateWidget deselectedValue(String deselectedValue) {
		return look("else " + deselectedValue);
	}

	/** Widgets shown under this one. */
	public TemplateWidgetContainer createContainer(DeselectAction action) {
		return add(new TemplateWidgetContainer(null));
	}
}
