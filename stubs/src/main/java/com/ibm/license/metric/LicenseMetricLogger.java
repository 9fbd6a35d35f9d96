// Stand-in for the licence-metric logger API: appends one line per metric record to
// <outputDir>/<persistentId>.metrics (tab-separated: product, persistent id, instance path, type,
// subtype, value, start, end; times in ISO-8601 UTC).
package com.ibm.license.metric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LicenseMetricLogger {

	private static LoggerConfiguration configuration = new LoggerConfiguration();

	private final SoftwareIdentity identity;
	private final File file;

	private LicenseMetricLogger(SoftwareIdentity identity, LoggerConfiguration configuration) {
		this.identity = identity;
		String dir = (configuration.getOutputDir() == null) ? "." : configuration.getOutputDir();
		this.file = new File(dir, identity.getPersistentId() + ".metrics");
	}

	public static synchronized void setLoggerConfiguration(LoggerConfiguration loggerConfiguration) {
		configuration = loggerConfiguration;
	}

	public static synchronized LicenseMetricLogger getLogger(SoftwareIdentity identity) {
		return new LicenseMetricLogger(identity, configuration);
	}

	private static String format(Date date) {
		if (date == null) return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public void log(Metric metric) throws IOException {
		String line = identity.getName() + "\t" + identity.getPersistentId() + "\t"
				+ (identity.getInstance() == null ? "" : identity.getInstance().getPath()) + "\t" + metric.getType() + "\t"
				+ (metric.getSubType() == null ? "" : metric.getSubType()) + "\t" + metric.getValue() + "\t"
				+ format(metric.getStartTime()) + "\t" + format(metric.getEndTime()) + "\n";
		file.getParentFile().mkdirs();
		synchronized (LicenseMetricLogger.class) {
			try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
				out.write(line);
			}
		}
	}
}
