// Stand-in for the installer's custom-panel API: the identity of an offering or feature.
package com.ibm.cic.common.core.model;

public interface IIdentity {
	String getId();
}
