// Stand-in for the installer's custom-panel API: a feature of an offering.
package com.ibm.cic.common.core.model;

public interface IFeature {
	IIdentity getIdentity();
}
