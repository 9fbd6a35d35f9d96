// Stand-in for the installer's custom-panel API: an offering (installable package).
package com.ibm.cic.common.core.model;

public interface IOffering {
	IIdentity getIdentity();
}
