/*
 * Base class for panels that appear only when an install job involves one of the subclass's
 * offerings and one of its features. shouldSkip matches jobs by offering ID and features by
 * feature ID, then decides by the kind of job. Subclasses supply those IDs and override the widget
 * methods, whose defaults do nothing. isUserDataValueEmpty and getTemplatePanelData give
 * subclasses a blank check and access to the panel data.
 */
package com.ibm.cf.panels;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.ICustomPanelData;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel;
import com.ibm.cic.agent.core.custompanel.api.TemplateWidgetContainer;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOffering;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class TemplatePanel extends TemplateCustomPanel {
	private static final String CF_BASE_ID = "com.ibm.cf";
	/**
	 * These are instance fields, so subclasses such as License can return them from
	 * panelOfferingIds and panelFeatureIds.
	 */
	public final String CF_OFFERING_ID = "com.ibm.cf.messaging";
	public final String CF_BASE_ID_LICENSE = "com.ibm.cf.license";

	protected abstract String[] panelOfferingIds();

	protected abstract String[] panelFeatureIds();

	public TemplatePanel(String name) {
		super(name);
	}

	@Override
	public boolean shouldSkip() {
		IAgent agent;
		ICustomPanelData panelData = getCustomPanelData();
		IAgentJob[] jobs = panelData.getAllJobs();
		agent = panelData.getAgent();
		// The panel starts out skipped. Any matching offering below can switch it to shown, and
		// nothing switches it back.
		boolean shouldSkip = true;
		String[] offeringIds = panelOfferingIds();
		String[] featureIds = panelFeatureIds();
		// A subclass that returns null or an empty array is always skipped.
		if (offeringIds == null || featureIds == null || offeringIds.length == 0 || featureIds.length == 0)
			return shouldSkip;

		for (String offeringId : offeringIds) {
			// Only the first job that has this offering ID is considered.
			IAgentJob jobByOfferingId = getJobByOfferingId(jobs, offeringId);
			if (jobByOfferingId == null)
				continue;
			IFeature[] selectedFeatures = jobByOfferingId.getFeaturesArray();
			if (!isFeaturesSelected(selectedFeatures, featureIds))
				continue;
			if (jobByOfferingId.isInstall())
				shouldSkip = false;
			IProfile associatedProfile = jobByOfferingId.getAssociatedProfile();
			IOffering offering = jobByOfferingId.getOffering();
			IFeature[] installedFeatures = agent.getInstalledFeatures(associatedProfile, offering);
			boolean selectedFeatureInstalled = isFeaturesSelected(installedFeatures, featureIds);
			// For a modify, the panel shows only when a listed feature is selected but not yet
			// installed.
			if (jobByOfferingId.isModify() && !selectedFeatureInstalled)
				shouldSkip = false;
			IOffering origOffering = agent.findInstalledOffering(associatedProfile, offering.getIdentity());
			if (origOffering != null) {
				IFeature[] origInstalledFeatures = agent.getInstalledFeatures(associatedProfile, origOffering);
				boolean origSelectedFeatureInstalled = isFeaturesSelected(origInstalledFeatures, featureIds);
				// For an update or rollback, the panel shows when no listed feature was installed
				// in the offering already present.
				if (jobByOfferingId.isUpdate() || jobByOfferingId.isRollback()) {
					// Update path
					if (!origSelectedFeatureInstalled)
						shouldSkip = false;
				}
			}
		}
		return shouldSkip;
	}

	/**
	 * Default implementation is no widgets, no validation.
	 */
	@Override
	public void createWidgets(TemplateWidgetContainer wizardData) {
	}

	@Override
	public void updateWidgets(UserData changedUserData) {
	}

	@Override
	public void validate(IProgressMonitor progressMonitor) {
	}

	public boolean isUserDataValueEmpty(UserData userData) {
		String tempString = userData.getValue();
		// A value that is only whitespace counts as empty.
		return tempString == null || tempString.trim().length() < 1;
	}

	private static IAgentJob getJobByOfferingId(IAgentJob[] jobs, String offeringId) {
		for (IAgentJob job : jobs) {
			IOffering offering = job.getOffering();
			// Jobs without an offering are passed over. The first match is returned, or null if
			// there is none.
			if (offering != null && offeringId.equals(offering.getIdentity().getId()))
				return job;
		}
		return null;
	}

	private boolean isFeaturesSelected(IFeature[] selectedFeatures, String[] featureIds) {
		// The result is true if any feature's ID matches any of the given IDs; the loop does not
		// stop early, and an empty array gives false.
		boolean isSelected = false;
		for (IFeature selectedFeature : selectedFeatures)
			for (String featureId : featureIds)
				if (featureId.equals(selectedFeature.getIdentity().getId()))
					isSelected = true;
		return isSelected;
	}

	public ICustomPanelData getTemplatePanelData() {
		return super.getCustomPanelData();
	}
}
