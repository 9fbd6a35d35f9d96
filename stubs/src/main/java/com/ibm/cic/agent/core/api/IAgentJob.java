// Stand-in for the installer's custom-panel API: one job (install, modify, update or rollback of an offering) of an installer run.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOffering;

public interface IAgentJob {
	IOffering getOffering();

	IFeature[] getFeaturesArray();

	IProfile getAssociatedProfile();

	boolean isInstall();

	boolean isModify();

	boolean isUpdate();

	boolean isRollback();
}
