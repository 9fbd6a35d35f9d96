// Stand-in for the installer's custom-panel API: a container of widgets.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;

public class TemplateWidgetContainer extends TemplateWidget {
	/** The installer creates the root container of a page. */
	public TemplateWidgetContainer() {
		this(null);
	}

	TemplateWidgetContainer(String label) {
		super("container", label, null, null);
	}

	public TemplateWidgetContainer createContainer() {
		return add(new TemplateWidgetContainer(null));
	}

	/** A group with a title. */
	public TemplateWidgetContainer createContainer(String label) {
		return add(new TemplateWidgetContainer(label));
	}

	public TemplateWidgetContainer layout(TemplateConstants.LayoutType layout) {
		look(layout);
		return this;
	}

	public TemplateLabel createLabel(String text) {
		return add(new TemplateLabel(text));
	}

	/** A text field with a label. */
	public TemplateProperty createProperty(UserData data, String label) {
		return add(new TemplateProperty(data, label));
	}

	public TemplateText createText(UserData data) {
		return add(new TemplateText("text", null, data));
	}

	public TemplateWidget createPushButton(UserData data, String label) {
		return add(new TemplateWidget("push button", label, data, null));
	}

	/** Checking stores selectedValue in the data, clearing stores the deselected value. */
	public TemplateSelectableWidget createCheckBox(UserData data, String label, String selectedValue) {
		return add(new TemplateSelectableWidget("check box", label, data, selectedValue));
	}

	public TemplateRadioGroup createRadioGroup(UserData data) {
		return add(new TemplateRadioGroup(data));
	}

	/** A drop-down list; simpleList(true) makes it a plain list. */
	public TemplateSingleSelectList createSingleSelectList(UserData data) {
		return add(new TemplateSingleSelectList(data));
	}

	public TemplateMultiSelectList createMultiSelectList(UserData data) {
		return add(new TemplateMultiSelectList(data));
	}
}
