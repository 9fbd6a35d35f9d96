// Stand-in for the licence-metric logger API: where the metric records go.
package com.ibm.license.metric;

public class LoggerConfiguration {

	private String outputDir;

	public String getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}
}
