/*
 * Builds one of each widget kind that the template panel API offers, each bound to its own user
 * data key, and links two of them. A check box enables a text field and also makes that field
 * required. updateWidgets reacts only to the check box's data and switches the text field on or
 * off. validate reads the same check box value to decide whether the text needs input. Because
 * updateWidgets uses the text widget reference that createWidgets stores, createWidgets must run
 * first.
 */
package com.ibm.cf.panels;

import com.ibm.cf.panels.internal.Messages;
import com.ibm.cic.agent.core.custompanel.api.TemplateConstants;
import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel;
import com.ibm.cic.agent.core.custompanel.api.TemplateMultiSelectList;
import com.ibm.cic.agent.core.custompanel.api.TemplateRadioGroup;
import com.ibm.cic.agent.core.custompanel.api.TemplateSingleSelectList;
import com.ibm.cic.agent.core.custompanel.api.TemplateText;
import com.ibm.cic.agent.core.custompanel.api.TemplateWidgetContainer;

import org.eclipse.core.runtime.IProgressMonitor;

public class Sample extends TemplateCustomPanel {
	private final TemplateCustomPanel.UserData PushButtonUserData = createUserData("user.pushButtonUserData", "Push button description");
	/**
	 * The default "false" matches the text field being created disabled, so the two start out
	 * consistent.
	 */
	private final TemplateCustomPanel.UserData CheckButtonUserData = createUserData("user.checkButtonUserData", "Check button description").defaultValue("false");
	private final TemplateCustomPanel.UserData RadioButtonUserData = createUserData("user.radioButtonUserData", "Radio button description");
	private final TemplateCustomPanel.UserData textUserData = createUserData("user.textUserData", "Text description");
	private final TemplateCustomPanel.UserData pwdUserData = createUserData("user.pwdUserData", "Password description").sensitive(true);
	private final TemplateCustomPanel.UserData fileUserData = createUserData("user.fileUserData", "File description");
	private final TemplateCustomPanel.UserData dirUserData = createUserData("user.dirUserData", "Directory description");
	private final TemplateCustomPanel.UserData propertyUserData = createUserData("user.propertyUserData", "Property description");
	private final TemplateCustomPanel.UserData comboUserData = createUserData("user.comboUserData", "Combo description");
	private final TemplateCustomPanel.UserData singleSelectUserData = createUserData("user.singleSelectUserData", "Single select user data description");
	private final TemplateCustomPanel.UserData listUserData = createUserData("user.listUserData", "List description");

	/**
	 * Kept so that updateWidgets can enable or disable the text field; it is null until
	 * createWidgets runs.
	 */
	private TemplateText textWidget;

	public Sample() {
		super(Messages.PanelName);
	}

	public void createWidgets(TemplateWidgetContainer wizardSampleData) {
		wizardSampleData.createContainer("This is a widget container with border and label")
				.style(TemplateConstants.ContainerStyle.BORDER);

		wizardSampleData.createLabel("This is a Label");
		wizardSampleData.createPushButton(PushButtonUserData, "&Push Button");
		// The selected value "true" and the deselected value "false" are the strings that
		// updateWidgets and validate parse with Boolean.valueOf. The trigger flag requests update
		// notifications when the box changes.
		wizardSampleData.createCheckBox(CheckButtonUserData, "C&heck Button", "true").deselectedValue("false").triggerUpdate(true);

		TemplateRadioGroup radioGroup = wizardSampleData.createRadioGroup(RadioButtonUserData);
		// The first argument is the label and the second is the stored value, so choosing "Radio
		// Button 2" stores "button2".
		radioGroup.createRadioButton("Radio Button 1", "button1");
		radioGroup.createRadioButton("Radio Button 2", "button2");
		radioGroup.createRadioButton("Radio Button 3", "button3");

		// The field starts disabled and is enabled only while the check box is checked.
		textWidget = (TemplateText) ((TemplateText) wizardSampleData.createText(textUserData).enabled(false)).description("Input a regular text");
		wizardSampleData.createText(pwdUserData).style(TemplateConstants.TextStyle.PASSWORD).description("Input a password");
		wizardSampleData.createText(fileUserData).style(TemplateConstants.TextStyle.FILE).description("Input a file");
		wizardSampleData.createText(dirUserData).style(TemplateConstants.TextStyle.DIRECTORY).description("Input a directory");
		wizardSampleData.createProperty(propertyUserData, "This is property:").description("Input a property");
		// As with the radio buttons, each element pairs a label with a stored value; picking
		// "Green" stores "Value_Green" in comboUserData.
		TemplateWidgetContainer comboContainer = wizardSampleData.createContainer();
		comboContainer.createLabel("Drop down list:");
		((TemplateSingleSelectList) ((TemplateSingleSelectList) comboContainer.createSingleSelectList(comboUserData).element("Red", "Value_Red")).element("Green", "Value_Green"))
				.element("Blue", "Value_Blue");

		TemplateWidgetContainer singleSelectionListContainer = wizardSampleData.createContainer();
		singleSelectionListContainer.createLabel("Single select list:");
		((TemplateSingleSelectList) ((TemplateSingleSelectList) singleSelectionListContainer.createSingleSelectList(singleSelectUserData).simpleList(true)
				.element("Single select item 1", "S1")).element("Single select item 2", "S2")).element("Single select item 3", "S3");

		TemplateWidgetContainer listContainer = wizardSampleData.createContainer();
		listContainer.createLabel("Multiple select list:");
		((TemplateMultiSelectList) ((TemplateMultiSelectList) listContainer.createMultiSelectList(listUserData).element("White", "Value_White")).element("Black", "Value_Black"))
				.element("Gray", "Value_Gray");
	}

	public void updateWidgets(UserData userData) {
		if (userData.equals(CheckButtonUserData)) {
			// Boolean.valueOf gives true only for "true", ignoring case; null or any other value
			// gives false, so the field stays disabled.
			boolean isChecked = Boolean.valueOf(userData.getValue());
			if (isChecked)
				textWidget.enabled(true);
			else
				textWidget.enabled(false);
		}
	}

	public void validate(IProgressMonitor progressMonitor) {
		boolean isChecked = Boolean.valueOf(CheckButtonUserData.getValue());
		if (isChecked) {
			String textValue = textUserData.getValue();
			// Only null or an empty string is rejected. Text that is only whitespace passes this
			// check.
			if (textValue == null || textValue.length() == 0) {
				textUserData.error("Text must have a value if the check button is checked.");
			}
		}
	}

}
