/*
 * Exercises the installer's custom panels and their helpers: field validation and derived values
 * on the License and Sample panels, and when the License panel is skipped for a job. It also
 * checks app server profile discovery in WSController and parsing of the licence type file. App
 * server install trees, package groups, agents and jobs come from PanelHost, and each test works
 * in its own temporary folder. The message bundle is given to WSController once, before any test.
 */
package com.ibm.cf.panels;

import static com.ibm.cf.panels.example.PanelHost.*;
import static org.junit.Assert.*;

import com.ibm.cf.panels.example.PanelHost.Agent;
import com.ibm.cf.panels.example.PanelHost.PackageGroup;
import com.ibm.cf.panels.internal.Messages;
import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel;
import com.ibm.cic.agent.core.custompanel.api.TemplateWidgetContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PanelsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static, and set once for the class, before any panel or WSController call reads messages.
	 */
	@BeforeClass
	public static void handInBundle() throws Exception {
		WSController.setbundle(bundle());
	}

	/**
	 * Sets a panel field's value and returns its key.
	 */
	private static String set(TemplateCustomPanel panel, String key, String value) {
		panel.getUserData(key).setValue(value);
		return key;
	}

	private static String error(TemplateCustomPanel panel, String key) {
		return panel.getUserData(key).getError();
	}

	@Test
	public void licenseValidate() throws Exception {
		String was = appServer(tmp.newFolder("was"), "AppSrv01").getPath();
		License panel = new License();
		// The agent's package group holds the app server offering at the install tree, so the
		// panel can offer that path.
		panel.setCustomPanelData(panelData(new Agent(new PackageGroup(was).with(APP_SERVER_OFFERING))));
		panel.createWidgets(new TemplateWidgetContainer());
		// createWidgets fills the installed location from that package group.
		assertEquals(was, panel.getUserData("user.wasInstalledLocTemplate").getValue());

		// With the path valid but no profile or licence chosen, validation fails; the path itself
		// has no error.
		assertFalse(panel.validatePage(new NullProgressMonitor()));
		assertNull(error(panel, "user.wasInstalledLocTemplate"));
		assertEquals(Messages.WASProfileNotSelected, error(panel, "user.licenseWS"));
		assertEquals(Messages.noLicenseSelected, error(panel, "user.licenseGroupTemplate"));
		set(panel, "user.wasInstalledLocTemplate", " ");
		// A blank path and then an existing folder that is not an install tree each give their own
		// error.
		assertFalse(panel.validatePage(null));
		assertEquals(Messages.WASPathNotBrowsed, error(panel, "user.wasInstalledLocTemplate"));
		set(panel, "user.wasInstalledLocTemplate", tmp.getRoot().getPath());
		assertFalse(panel.validatePage(null));
		assertEquals(Messages.WASPathNotCorrect, error(panel, "user.wasInstalledLocTemplate"));

		set(panel, "user.wasInstalledLocTemplate", was);
		set(panel, "user.licenseWS", "AppSrv01");
		set(panel, "user.licenseGroupTemplate", "FULL");
		// Valid path, profile and licence together pass validation.
		assertTrue(panel.validatePage(null));
		// Both tag directories are derived as profiles/AppSrv01/properties/version under the
		// install path; the swid directory is profiles/AppSrv01/iso-swid.
		String version = String.join(File.separator, was, "profiles", "AppSrv01", "properties", "version");
		assertEquals(version, panel.getUserData("user.swtagdirLocation").getValue());
		assertEquals(version, panel.getUserData("user.fxtagdirLocation").getValue());
		assertEquals(String.join(File.separator, was, "profiles", "AppSrv01", "iso-swid"), panel.getUserData("user.swidtagdirLocation").getValue());
		assertEquals("FULL", panel.getUserData("user.licenseTag").getValue());
	}

	/**
	 * Adds two jobs: an install of another offering that adds the licence feature, and the given
	 * kind of job on CF_OFFERING with the given feature. Only the second job decides whether the
	 * panel is skipped.
	 */
	private static boolean skip(String kind, PackageGroup group, String feature) throws Exception {
		License panel = new License();
		panel.setCustomPanelData(panelData(new Agent(group), job("install", group, "other.offering", LICENSE_FEATURE), job(kind, group, CF_OFFERING, feature)));
		return panel.shouldSkip();
	}

	@Test
	public void licenseShownOnlyWhenTheFeatureIsAdded() throws Exception {
		PackageGroup none = new PackageGroup("/cf");
		PackageGroup without = new PackageGroup("/cf").with(CF_OFFERING, "com.ibm.cf.base");
		PackageGroup with = new PackageGroup("/cf").with(CF_OFFERING, "com.ibm.cf.base", LICENSE_FEATURE);
		assertFalse(skip("install", none, LICENSE_FEATURE));
		// An install that leaves out the licence feature on CF_OFFERING skips the panel, even
		// though the other offering's job adds that feature.
		assertTrue(skip("install", none, "com.ibm.cf.base"));
		assertFalse(skip("modify", without, LICENSE_FEATURE));
		// For modify and update, the panel is skipped only when the group already has the feature;
		// for rollback it is shown.
		assertTrue(skip("modify", with, LICENSE_FEATURE));
		assertFalse(skip("update", without, LICENSE_FEATURE));
		assertTrue(skip("update", with, LICENSE_FEATURE));
		assertFalse(skip("rollback", without, LICENSE_FEATURE));
	}

	@Test
	public void profileList() throws Exception {
		File was = appServer(tmp.newFolder("was"), "AppSrv01", "Dmgr01");
		// An install tree with profiles counts as an instance path, and a bare folder does not.
		assertTrue(WSController.isWasInstancePath(was.getPath()));
		assertFalse(WSController.isWasInstancePath(tmp.getRoot().getPath()));
		assertEquals(Arrays.asList("AppSrv01", "Dmgr01"), WSController.getAllProfilePathData(was.getPath()));
		// Without the metadata file of one profile, listing fails as a whole instead of leaving
		// that profile out.
		new File(was, "profiles/Dmgr01/properties/profileKey.metadata").delete();
		try {
			WSController.getAllProfilePathData(was.getPath());
			fail();
		} catch (Exception e) {
			assertEquals(Messages.Util_Error_SomethingWrongGetProfiles, e.getMessage());
		}
	}

	@Test
	public void sampleValidate() {
		Sample panel = new Sample();
		panel.createWidgets(new TemplateWidgetContainer());
		// The Sample panel is valid until the check button is set and the text stays empty.
		assertTrue(panel.validatePage(null));
		set(panel, "user.checkButtonUserData", "true");
		assertFalse(panel.validatePage(null));
		assertEquals("Text must have a value if the check button is checked.", error(panel, "user.textUserData"));
		set(panel, "user.textUserData", "x");
		assertTrue(panel.validatePage(null));
	}

	@Test
	public void licenceTypeParse() throws Exception {
		File file = tmp.newFile();
		// Three lines with commas and one line without; the parsed list holds 3 types.
		Files.write(file.toPath(), "Full , FULL, one , two\nno comma\nTrial,T\n".getBytes("UTF-8"));
		List<LicenceType> types = LicenceType.parse(file.getPath());
		assertEquals(3, types.size());
		assertEquals("Full", types.get(0).getTitle());
		assertEquals("FULL", types.get(0).getTag());
		// The description parts after the tag are trimmed and laid out on indented lines.
		assertEquals("    one\n     two", types.get(0).getDescription());
		// The second entry has an empty tag.
		assertEquals("", types.get(1).getTag());
		assertEquals("T", types.get(2).getTag());
		assertEquals("", types.get(2).getDescription());
	}
}
