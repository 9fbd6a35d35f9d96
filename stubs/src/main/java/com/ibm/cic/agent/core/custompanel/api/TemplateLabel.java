// Stand-in for the installer's custom-panel API: a label.
package com.ibm.cic.agent.core.custompanel.api;

public class TemplateLabel extends TemplateWidget {
	TemplateLabel(String text) {
		super("label", text, null, null);
	}

	public TemplateWidget extendHorizontal(boolean extend) {
		return extend ? look("EXTEND") : this;
	}
}
