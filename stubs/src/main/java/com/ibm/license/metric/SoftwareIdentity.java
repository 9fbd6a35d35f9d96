// Stand-in for the licence-metric logger API: the product a metric is about.
package com.ibm.license.metric;

public class SoftwareIdentity {

	private final String persistentId;
	private final String name;
	private final InstanceDetails instance;

	public SoftwareIdentity(String persistentId, String name, InstanceDetails instance) {
		this.persistentId = persistentId;
		this.name = name;
		this.instance = instance;
	}

	public String getPersistentId() {
		return persistentId;
	}

	public String getName() {
		return name;
	}

	public InstanceDetails getInstance() {
		return instance;
	}
}
