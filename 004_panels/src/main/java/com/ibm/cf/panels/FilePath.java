package com.ibm.cf.panels;

import com.ibm.cic.agent.core.api.ILogLevel;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Resolves files shipped inside this plugin's bundle, preferring locale-specific copies when they
 * exist.
 */
public class FilePath {
	private static final String PluginID = "com.ibm.cf.panels";
	/**
	 * The bundle is looked up once, when the class loads, using the plugin ID that WSController
	 * returns; WSController.setbundle replaces it.
	 */
	static Bundle bundle = Platform.getBundle(WSController
			.getPluginID());
	/**
	 * @param fileName
	 *            - file name
	 * @param folderName
	 *            - folder name
	 * @return file name complete path
	 */
	public static String sFilePath(String fileName, String folderName) {
		String path = FilePath.getURL(Locale.getDefault(), PluginID,
				folderName).getPath();
		// A separator is added only when the path lacks one, so "res/" plus "x.txt" gives
		// "res/x.txt" and not "res//x.txt".
		if (!path.endsWith("/") && !path.endsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
			path = path + System.getProperty("file.separator");
		}
		return path + fileName;
	}

	/**
	 * Resolves a resource path of the bundle for the given locale.
	 * @return resource file URL, or null if it cannot be resolved
	 */
	public static URL getURL(Locale locale, String pluginId,
			String resourcePath) {
		// FileLocator.find expands "$nl$" into the nl/ language and country folders for the locale
		// in the override map, and falls back to the plain path.
		Path path = new Path("$nl$/" + resourcePath);
		final Map<String, String> override = Collections.singletonMap("$nl$",
				locale.toString());
		final URL url = FileLocator.find(bundle, path, override);
		if (null == url) {
			return null;
		} else {
			try {
				// toFileURL gives a local file: URL, so the caller can read the result with
				// java.io.
				return FileLocator.toFileURL(url);
			} catch (IOException e) {
				// The failure is logged and reported as null instead of thrown.
				getIMLogger().log(
						ILogLevel.ERROR,
						"IOException Error Occured in the select application server panel while getURL: "
								+ e.getMessage());
				e.printStackTrace();
				return null;
			}
		}
	}

	public static ILogger getIMLogger() {
		return IMLogger.getLogger("com.ibm.cf.install.panels.FilePath");
	}
}
