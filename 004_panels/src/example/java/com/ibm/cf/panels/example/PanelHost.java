/*
 * Drives the License and Sample panels without a real installer. main writes a small
 * application-server folder, sets the bundle on WSController, and builds the panel data. Each
 * panel then goes through show, several userSets calls, and page, in that order. show binds the
 * data and builds a fresh widget root. userSets changes one value and may trigger an update. page
 * prints the widgets, validates the page, and prints each value with its error.
 */
package com.ibm.cf.panels.example;

import com.ibm.cf.panels.License;
import com.ibm.cf.panels.Sample;
import com.ibm.cf.panels.WSController;
import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.ICustomPanelData;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel;
import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;
import com.ibm.cic.agent.core.custompanel.api.TemplateWidget;
import com.ibm.cic.agent.core.custompanel.api.TemplateWidgetContainer;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.Bundle;

/**
 * Example installer host for the panels: hands in the panels' bundle and the panel data (a job that
 * installs the licence feature, an agent that knows an application server), shows each panel as
 * text, fills its fields and validates it, first with a field left empty, then complete.
 */
public class PanelHost {
	/**
	 * The CF offering and licence feature go into the install job; the app-server offering goes
	 * into the agent's package group.
	 */
	public static final String CF_OFFERING = "com.ibm.cf.messaging";
	public static final String LICENSE_FEATURE = "com.ibm.cf.license";
	public static final String APP_SERVER_OFFERING = "com.ibm.websphere.BASE.v85";

	public static void main(String[] args) throws Exception {
		// The parent of the folder this class was loaded from, so the generated server folder sits
		// beside the compiled classes.
		File buildDir = new File(PanelHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		// This creates two profiles with AppSrv01 as the default; AppSrv01 is later entered as the
		// licence panel's profile.
		File appServer = appServer(new File(buildDir, "example-appserver"), "AppSrv01", "AppSrv02");
		System.out.println("Application server folder: " + appServer);
		// The bundle is set before any panel is shown.
		WSController.setbundle(bundle());
		// The agent's only package group is the server folder with the app-server offering. The
		// single job installs the CF offering and its licence feature into /opt/cf.
		ICustomPanelData data = panelData(new Agent(new PackageGroup(appServer.getPath()).with(APP_SERVER_OFFERING)),
				job("install", new PackageGroup("/opt/cf"), CF_OFFERING, LICENSE_FEATURE));

		License license = new License();
		// The licence page is validated once before licenseWS and licenseGroupTemplate are set,
		// and again after both are set.
		TemplateWidgetContainer root = show(license, data);
		page(license, root, "profile and license type left empty");
		userSets(license, root, "user.licenseWS", "AppSrv01");
		userSets(license, root, "user.licenseGroupTemplate", "FULL");
		page(license, root, "complete");

		Sample sample = new Sample();
		root = show(sample, data);
		// The box is checked before the first validation, while the text field is still empty.
		userSets(sample, root, "user.checkButtonUserData", "true");
		page(sample, root, "box checked, text left empty");
		userSets(sample, root, "user.textUserData", "Some text");
		userSets(sample, root, "user.pwdUserData", "secret");
		userSets(sample, root, "user.radioButtonUserData", "button2");
		page(sample, root, "complete");
	}

	static TemplateWidgetContainer show(TemplateCustomPanel panel, ICustomPanelData data) {
		// The panel data is set first, so shouldSkip and createWidgets already see the job and the
		// agent.
		panel.setCustomPanelData(data);
		System.out.println("\n=== Panel " + panel.getName() + " (shouldSkip: " + panel.shouldSkip() + ")");
		// A fresh root, which the later userSets and page calls search and print.
		TemplateWidgetContainer root = new TemplateWidgetContainer();
		panel.createWidgets(root);
		return root;
	}

	/** The user changes a value: a widget with triggerUpdate(true) makes the panel update. */
	static void userSets(TemplateCustomPanel panel, TemplateWidget root, String key, String value) {
		// The value goes into the panel's own UserData object. updateWidgets runs only when the
		// widget bound to that object has triggerUpdate set.
		UserData data = panel.getUserData(key);
		data.setValue(value);
		TemplateWidget widget = find(root, data);
		if (widget != null && widget.getTriggerUpdate())
			panel.updateWidgets(data);
	}

	/**
	 * Depth-first search for the widget whose UserData is this exact object, compared by
	 * reference. Returns null when no widget holds it, and userSets then skips the update.
	 */
	static TemplateWidget find(TemplateWidget widget, UserData data) {
		if (widget.getUserData() == data)
			return widget;
		for (TemplateWidget child : widget.getChildren())
			if (find(child, data) != null)
				return find(child, data);
		return null;
	}

	static void page(TemplateCustomPanel panel, TemplateWidget root, String title) {
		System.out.println("\n--- " + panel.getName() + ", " + title + "\nWidgets:");
		root.print(System.out, "  ", null);
		// The boolean printed is the validatePage result, which tells whether the page is
		// complete.
		boolean valid = panel.validatePage(new NullProgressMonitor());
		System.out.println("Values after validate (page complete: " + valid + "):");
		// Sensitive values print as **** unless they are null, so the password never reaches the
		// console.
		for (UserData data : panel.getAllUserData())
			System.out.println("  " + data.getKey() + " = " + (data.isSensitive() && data.getValue() != null ? "****" : data.getValue())
					+ (data.getError() != null ? "    ERROR: " + data.getError() : ""));
	}

	/** The panels' bundle: its entries are the files under the folder that holds the panel classes. */
	public static Bundle bundle() throws Exception {
		// Entries resolve against the location License was loaded from.
		File root = new File(License.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Any Bundle method other than getEntry throws UnsupportedOperationException.
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
			if (!method.getName().equals("getEntry"))
				throw new UnsupportedOperationException(method.getName());
			File entry = new File(root, (String) args[0]);
			// For example, getEntry("a/b.txt") gives a file URL for root/a/b.txt when that file
			// exists, and null otherwise.
			return entry.exists() ? new URL("file", null, entry.getPath()) : null;
		});
	}

	/** A made-up application-server folder with a profile registry and each profile's metadata. */
	public static File appServer(File root, String... profiles) throws IOException {
		// Every profile gets a registry line with its path, and only the first name gets isDefault
		// true: AppSrv01 true, AppSrv02 false.
		StringBuilder registry = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<profiles>\n");
		for (String name : profiles) {
			File profile = new File(root, "profiles/" + name);
			registry.append("  <profile name=\"" + name + "\" path=\"" + profile + "\" isDefault=\"" + name.equals(profiles[0]) + "\"/>\n");
			// Each profile folder gets a profileKey.metadata marking it as type BASE.
			write(new File(profile, "properties/profileKey.metadata"), "com.ibm.ws.profile.type=BASE\n");
		}
		// The registry is written after the loop, so it lists every profile given.
		write(new File(root, "properties/profileRegistry.xml"), registry + "</profiles>\n");
		return root;
	}

	static void write(File file, String text) throws IOException {
		// Missing parent folders are created first; an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Both interfaces are written as lambdas, which works only because each has a single abstract
	 * method.
	 */
	static IOffering offering(String id) {
		IIdentity identity = () -> id;
		return () -> identity;
	}

	static IFeature[] features(String... ids) {
		// Each id becomes a feature whose identity returns that id.
		return Arrays.stream(ids).map(id -> (IFeature) () -> (IIdentity) () -> id).toArray(IFeature[]::new);
	}

	/** An installer package group: an install location, its offerings and their installed features. */
	public static class PackageGroup implements IProfile {
		final String location;
		/**
		 * A LinkedHashMap keeps offerings in the order with was called; a repeated offering id
		 * replaces its features.
		 */
		final Map<String, String[]> installed = new LinkedHashMap<String, String[]>();

		public PackageGroup(String location) {
			this.location = location;
		}

		public PackageGroup with(String offeringId, String... featureIds) {
			installed.put(offeringId, featureIds);
			return this;
		}

		public IOffering[] getInstalledOfferings() {
			// Offerings come from the map keys; their features are looked up separately through
			// Agent.
			return installed.keySet().stream().map(PanelHost::offering).toArray(IOffering[]::new);
		}

		public String getInstallLocation() {
			return location;
		}
	}

	public static class Agent implements IAgent {
		final IProfile[] groups;

		public Agent(IProfile... groups) {
			this.groups = groups;
		}

		public IFeature[] getInstalledFeatures(IProfile group, IOffering offering) {
			// The group is cast to PackageGroup, so any other IProfile throws ClassCastException.
			// An offering that is not in the map gives an empty array.
			String[] ids = ((PackageGroup) group).installed.get(offering.getIdentity().getId());
			return features(ids != null ? ids : new String[0]);
		}

		public IOffering findInstalledOffering(IProfile group, IIdentity identity) {
			// Checks only that the id is present and returns a new offering object for it.
			return ((PackageGroup) group).installed.containsKey(identity.getId()) ? offering(identity.getId()) : null;
		}

		public IProfile[] getAllProfiles() {
			return groups;
		}
	}

	/** A job of kind install, modify, update or rollback of the offering in the group, with the chosen features. */
	public static IAgentJob job(String kind, IProfile group, String offeringId, String... featureIds) {
		// kind is compared as an exact string, so any other value makes all four is-methods false.
		return new IAgentJob() {
			public IOffering getOffering() { return offering(offeringId); }
			public IFeature[] getFeaturesArray() { return features(featureIds); }
			public IProfile getAssociatedProfile() { return group; }
			public boolean isInstall() { return kind.equals("install"); }
			public boolean isModify() { return kind.equals("modify"); }
			public boolean isUpdate() { return kind.equals("update"); }
			public boolean isRollback() { return kind.equals("rollback"); }
		};
	}

	/**
	 * Returns the given agent and jobs unchanged; the panels get them through setCustomPanelData
	 * in show.
	 */
	public static ICustomPanelData panelData(IAgent agent, IAgentJob... jobs) {
		return new ICustomPanelData() {
			public IAgentJob[] getAllJobs() { return jobs; }
			public IAgent getAgent() { return agent; }
		};
	}
}
