// Stand-in for the licence-metric logger API: the installed instance a metric is about.
package com.ibm.license.metric;

public class InstanceDetails {

	private final String path;

	public InstanceDetails(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
