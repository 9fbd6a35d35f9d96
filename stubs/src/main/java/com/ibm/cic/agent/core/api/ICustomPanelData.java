// Stand-in for the installer's custom-panel API: what the installer hands a panel.
package com.ibm.cic.agent.core.api;

public interface ICustomPanelData {
	IAgentJob[] getAllJobs();

	IAgent getAgent();
}
