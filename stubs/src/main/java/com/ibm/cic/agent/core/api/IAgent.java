// Stand-in for the installer's custom-panel API: the installer's record of what is installed.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;

public interface IAgent {
	/** The features of the offering installed in the profile; empty when none. */
	IFeature[] getInstalledFeatures(IProfile profile, IOffering offering);

	/** The offering with that identity installed in the profile, or null. */
	IOffering findInstalledOffering(IProfile profile, IIdentity identity);

	IProfile[] getAllProfiles();
}
