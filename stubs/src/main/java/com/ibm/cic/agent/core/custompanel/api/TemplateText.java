// Stand-in for the installer's custom-panel API: a text field.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;

public class TemplateText extends TemplateWidget {
	TemplateText(String kind, String label, UserData data) {
		super(kind, label, data, null);
	}
}
