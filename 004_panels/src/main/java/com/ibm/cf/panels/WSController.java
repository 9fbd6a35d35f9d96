/*
 * Helps locate WAS installations and read their profiles. getInstalledWASLocation searches the
 * agent's profiles for the listed WAS offerings. isWasInstancePath checks a directory for
 * properties/profileRegistry.xml. getWASProfiles parses that registry and each profile's
 * profileKey.metadata into WSInfo objects, and getAllProfilePathData reduces them to profile
 * names. combineFolders joins path parts with the platform separator, and setbundle also replaces
 * the bundle that FilePath resolves resources against.
 */
package com.ibm.cf.panels;

import com.ibm.cf.panels.internal.Messages;
import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.ICustomPanelData;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IOffering;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WSController {
	/**
	 * The order matters: getInstalledWASLocation tries these IDs in sequence, so an install with
	 * the first ID is found before one with a later ID.
	 */
	private static final String[] SUPPORTED_WAS_OFFERING = new String[] {
			"com.ibm.websphere.ND.v85", "com.ibm.websphere.BASE.v85",
			"com.ibm.websphere.EXPRESS.v85", "com.ibm.websphere.ND.v80",
			"com.ibm.websphere.BASE.v80", "com.ibm.websphere.EXPRESS.v80" };
	private static final String PluginID = "com.ibm.cf.panels";
	private static Bundle bundle = null;

	/**
	 * @param profileRootpath
	 * @return an array of WSInfo
	 * @throws Exception
	 */
	public static WSInfo[] getWASProfiles(String profileRootpath)
			throws Exception {
		// For example, /opt/WAS gives /opt/WAS/properties/profileRegistry.xml, the same file that
		// isWasInstancePath checks.
		String profileRegistryPath = profileRootpath + File.separator
				+ "properties" + File.separator + "profileRegistry.xml";
		ArrayList<WSInfo> profileList = new ArrayList<WSInfo>();
		WSInfo profileInfo = null;
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities or DTDs from the registry file
			builderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			builderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			builderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document proRegDoc = builder.parse(profileRegistryPath);
			proRegDoc.getDocumentElement().normalize();
			NodeList nodes = proRegDoc.getElementsByTagName("profile");

			// Each profile element needs name, path and isDefault attributes. If one is missing,
			// getNamedItem returns null and the exception that follows is not one of the three
			// caught below.
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap nodeMap = nodes.item(i).getAttributes();
				profileInfo = new WSInfo();
				profileInfo.setName(nodeMap.getNamedItem("name").getNodeValue());
				profileInfo.setPath(nodeMap.getNamedItem("path")
						.getNodeValue());
				profileInfo.setDefault(Boolean.parseBoolean(nodeMap
						.getNamedItem("isDefault").getNodeValue()));

				String metadataPath = profileInfo.getPath() + File.separator
						+ "properties" + File.separator
						+ "profileKey.metadata";
				Properties properties = new Properties();
				// The stream is opened before the try, so the finally block closes only a stream
				// that exists. A missing metadata file throws FileNotFoundException, which is an
				// IOException and becomes the generic message below.
				FileInputStream profileMetaData = new FileInputStream(
						metadataPath);
				WSInfo.ProfileType type;
				try {
					properties.load(profileMetaData);
					type = WSInfo.ProfileType
							.getProfileType(properties
									.getProperty("com.ibm.ws.profile.type"));
				} finally {
					profileMetaData.close();
				}

				profileInfo.setType(type);
				profileList.add(profileInfo);
			}
		} catch (ParserConfigurationException pcerr) {
			throw new Exception(Messages.Util_Error_SomethingWrongGetProfiles);
		} catch (SAXException saxerr) {
			throw new Exception(Messages.Util_Error_SomethingWrongGetProfiles);
		} catch (IOException ioerr) {
			throw new Exception(Messages.Util_Error_SomethingWrongGetProfiles);
		}
		return profileList.toArray(new WSInfo[0]);
	}

	/**
	 * @param profileRootpath
	 * @return a list of profile names
	 * @throws Exception
	 */
	public static ArrayList<String> getAllProfilePathData(
			String profileRootpath) throws Exception {
		WSInfo[] profileArray = new WSInfo[0];
		ArrayList<String> profileNames = new ArrayList<String>();
		try {
			// The names keep the order of the profile elements in the registry. Any failure is
			// rethrown with the same generic message.
			profileArray = getWASProfiles(profileRootpath);
			for (WSInfo currentProfile : profileArray) {
				profileNames.add(currentProfile.getName());
			}
		} catch (Exception e) {
			throw new Exception(Messages.Util_Error_SomethingWrongGetProfiles);
		}

		return profileNames;
	}

	/**
	 * @param customPanelData
	 *            (Application automatically pass the panel data)
	 * @return the install location of the first supported WAS offering found,
	 *         or an empty string
	 */
	public static String getInstalledWASLocation(ICustomPanelData customPanelData) {
		IAgent agent = customPanelData.getAgent();
		IProfile[] installedProfiles = agent.getAllProfiles();
		// The offering IDs form the outer loop, so the preference order of the offerings wins over
		// the order of the profiles.
		for (String offeringId : SUPPORTED_WAS_OFFERING)
			for (IProfile installedProfile : installedProfiles) {
				IOffering[] installedOffering = installedProfile
						.getInstalledOfferings();
				for (IOffering offering : installedOffering) {
					if (offering.getIdentity().getId().equals(offeringId))
						return installedProfile.getInstallLocation();
				}
			}
		return ""; //$NON-NLS-1$

	}

	/**
	 * @param wasInstallPath
	 * @return true if profileRegistry.xml (WAS Instance location) exists
	 */

	public static boolean isWasInstancePath(String wasInstallPath) {
		String profileRegistryPath = wasInstallPath + File.separator
				+ "properties" + File.separator + "profileRegistry.xml";
		boolean isWasPath = new File(profileRegistryPath).exists();
		if (!isWasPath)
			return false;
		return true;
	}

	/**
	 * @param args
	 * @return combined path with the input args
	 */
	public static String combineFolders(String... args) {
		StringBuilder destPath = new StringBuilder();
		for (String entry : args) {
			// One trailing separator is removed from each part before one separator is appended.
			// With "/" as the separator, ("/opt/WAS/", "profiles", "AppSrv01") gives
			// "/opt/WAS/profiles/AppSrv01". An empty part produces a doubled separator, a null
			// part throws, and a call with no arguments makes the final substring throw.
			if (entry.length() > 0 && entry.endsWith(File.separator))
				entry = entry.substring(0, entry.length() - 1);
			destPath = destPath.append(entry).append(File.separator);
		}
		return destPath.substring(0, destPath.length() - 1);
	}
	
	public static void setbundle(Bundle b){
		// Both fields are assigned, so later FilePath lookups use the new bundle.
		bundle = FilePath.bundle = b;
	}
	
	public static String getPluginID(){
		return PluginID;
	}
}
