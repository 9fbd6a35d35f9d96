/*
 * Shows a panel where the user picks a WAS install location, one of its profiles and one licence
 * type. Validation then turns those choices into the licence tag and three tag directory paths,
 * which it stores as user data. The licence options come from CFLicenseComponents.txt in the
 * bundle's res folder, which the constructor reads once. createWidgets builds the widgets, keeps
 * three of them in static fields and pre-fills the location from an installed WAS offering.
 * updateWidgets and populateWASProfiles refill the profile list from the profile registry at that
 * location. WSController supplies the path checks, the profile names and the folder joining.
 */
package com.ibm.cf.panels;

import com.ibm.cf.panels.internal.Messages;
import com.ibm.cic.agent.core.api.ICustomPanelData;
import com.ibm.cic.agent.core.custompanel.api.TemplateConstants;
import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel;
import com.ibm.cic.agent.core.custompanel.api.TemplateLabel;
import com.ibm.cic.agent.core.custompanel.api.TemplateProperty;
import com.ibm.cic.agent.core.custompanel.api.TemplateRadioGroup;
import com.ibm.cic.agent.core.custompanel.api.TemplateSelectableWidget;
import com.ibm.cic.agent.core.custompanel.api.TemplateSingleSelectList;
import com.ibm.cic.agent.core.custompanel.api.TemplateWidgetContainer;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

public class License extends TemplatePanel {
	private ArrayList<LicenceType> licenceTypes = new ArrayList<LicenceType>();
	private final TemplateCustomPanel.UserData WASGroupData = createUserData("user.wasInstalledLocTemplate", Messages.WASPanelName);
	private final TemplateCustomPanel.UserData LicenseGroupData = createUserData("user.licenseGroupTemplate", Messages.LicensePanelName);
	private final TemplateCustomPanel.UserData LicenseTagData = createUserData("user.licenseTag", "CF License Tag");
	private final TemplateCustomPanel.UserData LicenseWASProfile = createUserData("user.licenseWS", "CF WAS Profile");
	private final TemplateCustomPanel.UserData swtagDirLocation = createUserData("user.swtagdirLocation", "FULL_SW TAG Directory Location");
	private final TemplateCustomPanel.UserData swidtagDirLocation = createUserData("user.swidtagdirLocation", "ANALYTICS & INVESTIGATIONS_SW ID TAG Directory Location");
	private final TemplateCustomPanel.UserData fxtagDirLocation = createUserData("user.fxtagdirLocation", "FIX TAG Directory Location");

	/**
	 * These fields are static, so they are shared by all instances and hold whatever the latest
	 * createWidgets call assigned. updateWidgets and populateWASProfiles dereference them, so
	 * createWidgets must run first.
	 */
	private static TemplateProperty wasInstalledLocTemplate;
	private static TemplateSingleSelectList wasProfileServicesListTemplate;
	private static TemplateRadioGroup licenseGroupTemplate;

	public License() throws Exception {
		super(Messages.LicensePanelName);
		// The constructor throws if the licence file cannot be resolved or opened, and the panel
		// is then not created.
		licenceTypes = LicenceType.parse(FilePath.sFilePath("CFLicenseComponents.txt", "res"));
	}

	@Override
	public String[] panelOfferingIds() {
		return new String[] { CF_OFFERING_ID };
	}

	@Override
	public String[] panelFeatureIds() {
		return new String[] { CF_BASE_ID_LICENSE };
	}

	/**
	 * This will frame the screen,assign values in the screen and assign
	 * templates
	 */
	public void createWidgets(TemplateWidgetContainer wizardSampleData) {
		TemplateWidgetContainer container = wizardSampleData.createContainer();
		/*
		 * Panel Header
		 */
		container.createLabel(Messages.LicensePanelHeading).style(TemplateConstants.LabelStyle.BOLD);
		// The empty label leaves a blank row below the heading.
		container.createLabel("");
		/*
		 * Panel Content
		 */
		TemplateWidgetContainer mainContainer = container.createContainer();
		TemplateWidgetContainer wasInstalledLocContainer = mainContainer.createContainer();
		TemplateWidgetContainer wasProfileServicesListContainer = mainContainer.createContainer().layout(TemplateConstants.LayoutType.HORIZONTAL);
		wasInstalledLocTemplate = ((TemplateProperty) wasInstalledLocContainer.createProperty(WASGroupData, Messages.WAS_Server_UI_WASInstalledDir).style(TemplateConstants.TextStyle.DIRECTORY))
				.description("Browse WAS Installed Location");
		// Sets the trigger flag on the location field; updateWidgets checks this flag before
		// refilling the profile list.
		wasInstalledLocTemplate.triggerUpdate(true);
		// WAS profiles
		((TemplateLabel) wasProfileServicesListContainer.createLabel(Messages.WASProfileList).horizontalAlign(TemplateConstants.Alignment.BEGINNING)).extendHorizontal(false);
		wasProfileServicesListTemplate = wasProfileServicesListContainer.createSingleSelectList(LicenseWASProfile);
		
		TemplateWidgetContainer tmpContainer = (TemplateWidgetContainer) container.createContainer().horizontalVerticalFill(true);
		tmpContainer.style(TemplateConstants.ContainerStyle.BORDER);
		licenseGroupTemplate = tmpContainer.createRadioGroup(LicenseGroupData);
		// Each licence becomes a radio button whose value is its tag, with its description as a
		// label inside the button's container. The tag of the selected button is what validate
		// later copies into LicenseTagData.
		for (LicenceType licence : licenceTypes) {
			licenseGroupTemplate.createRadioButton(licence.getTitle(), licence.getTag()).createContainer(TemplateSelectableWidget.DeselectAction.NONE).createLabel(licence.getDescription());
		}
		String wasInstalledPath = getWASInstalledPath();
		// The length is measured after trimming. The empty string that getInstalledWASLocation
		// returns when no supported WAS offering is installed skips the pre-fill, and so does a
		// one-character path.
		if (wasInstalledPath != null && wasInstalledPath.trim().length() > 1) {
			WASGroupData.setValue(wasInstalledPath);
			populateWASProfiles();
		}
	}

	/**
	 * Repopulates the WAS profile list when the installed location changes.
	 */
	public void updateWidgets(UserData data) {
		// The check reads the location field's flag, not the data passed in, so a change to any
		// user data refills the list while that flag is set.
		if (wasInstalledLocTemplate.getTriggerUpdate()) {
			populateWASProfiles();
		}
	}

	/**
	 * Checks the WAS installed location, the WAS profile and the licence
	 * selection, and derives the tag directory locations from them.
	 */
	public void validate(IProgressMonitor monitor) {
		String wasInstalledLocation;
		String wasProfile;
		boolean isFault;
		isFault = super.isUserDataValueEmpty(WASGroupData);
		if (isFault) {
			wasInstalledLocation = null;
			WASGroupData.error(Messages.WASPathNotBrowsed);

		} else {
			wasInstalledLocation = WASGroupData.getValue();
			// A non-empty path that lacks properties/profileRegistry.xml gets an error, but its
			// value is still used for the paths below.
			if (!WSController.isWasInstancePath(wasInstalledLocation)) {
				WASGroupData.error(Messages.WASPathNotCorrect);
			}
		}
		isFault = super.isUserDataValueEmpty(LicenseWASProfile);
		wasProfile = LicenseWASProfile.getValue();
		if (isFault) {
			LicenseWASProfile.error(Messages.WASProfileNotSelected);
		}
		// The radio group's value is the tag of the chosen licence.
		String SwitchValue = LicenseGroupData.getValue();
		isFault = SwitchValue == null || SwitchValue.trim().length() < 1;
		if (isFault) {
			LicenseGroupData.error(Messages.noLicenseSelected);
		} else {
			try {
				// For example, location /opt/WAS and profile AppSrv01 give
				// /opt/WAS/profiles/AppSrv01/properties/version for both the software tag and the
				// fix tag directories, using the platform separator. If the location or the
				// profile is null, combineFolders throws, and the catch puts the error on the SWID
				// location.
				swtagDirLocation.setValue(WSController.combineFolders(wasInstalledLocation, "profiles", wasProfile, "properties", "version"));
				fxtagDirLocation.setValue(WSController.combineFolders(wasInstalledLocation, "profiles", wasProfile, "properties", "version"));
				// The SWID tag directory is <location>/profiles/<profile>/iso-swid.
				swidtagDirLocation.setValue(WSController.combineFolders(wasInstalledLocation, "profiles", wasProfile, "iso-swid"));
			} catch (Exception e) {
				swidtagDirLocation.error(Messages.TAGLocationUnavailable);
				e.printStackTrace();
			}

			// The tag is stored whenever a licence is selected, even if the directory paths above
			// could not be built.
			LicenseTagData.setValue(SwitchValue);
		}
	}

	/**
	 * This will provide the installed location for WAS
	 */
	private String getWASInstalledPath() {
		ICustomPanelData templatePanelData = super.getTemplatePanelData();
		// Returns the install location of the first supported WAS offering, or "" when none is
		// installed.
		String wasLocation = WSController.getInstalledWASLocation(templatePanelData);
		return wasLocation;
	}

	/**
	 * This will populate the WAS Profiles of the selected installation to the
	 * combo box
	 */
	private void populateWASProfiles() {
		// Clearing first keeps profiles from an earlier location out of the list.
		wasProfileServicesListTemplate.clear();
		String wasInstalledLocation = WASGroupData.getValue();
		// If the location has no properties/profileRegistry.xml, the list stays empty and the
		// error appears on the location field.
		if (!WSController.isWasInstancePath(wasInstalledLocation)) {
			WASGroupData.error(Messages.WASPathNotCorrect);
		} else if (wasInstalledLocation.isEmpty()) {
			wasProfileServicesListTemplate.clear();
		} else {
			ArrayList<String> wasProfilesData = null;
			try {
				// If reading the profiles fails, the list stays empty and the error is shown on the
				// location.
				wasProfilesData = WSController.getAllProfilePathData(wasInstalledLocation);
			} catch (Exception exception) {
				WASGroupData.error(exception.getMessage());
				exception.printStackTrace();
			}
			if (wasProfilesData != null) {
				for (String wasProfileData : wasProfilesData) {
					// Each profile name is both the visible label and the stored value, so
					// validate gets the name that it puts into the profiles path.
					wasProfileServicesListTemplate.element(wasProfileData, wasProfileData);
				}
			}
		}
	}

}
