/*
 * Plain data record of one system property, held in public fields; id and lastUpdateDate are
 * inherited from DataImpl.
 */
package com.ibm.cfm.sysprop;

import com.ibm.cfm.rest.DataImpl;

/**
 * A system property. Readers look properties up by stereotype.
 */
public class Sysprop extends DataImpl {
	private static final long serialVersionUID = 1L;

	public String name;
	public String description;
	public String value;
	public String stereotype;

	@Override
	public String toString() {
		// Prints the value in full, so any logged Sysprop shows it.
		return "Sysprop [id=" + id + ", name=" + name + ", description=" + description + ", value=" + value
				+ ", stereotype=" + stereotype + ", lastUpdateDate=" + lastUpdateDate + "]";
	}
}
