// Stand-in for the installer's custom-panel API: an installer profile (package group: one install location and its offerings).
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IOffering;

public interface IProfile {
	IOffering[] getInstalledOfferings();

	String getInstallLocation();
}
