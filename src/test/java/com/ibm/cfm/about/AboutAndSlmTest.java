/*
 * Points the install-root naming entry at a fresh temporary folder for each test and restores the
 * shipped value afterwards. Tests write component, fix and swid tag files there and read them back
 * through the tag data services, including the installed-version choice and which files are left
 * out. A separate test creates, logs, reads and deletes licence metrics through SlmDataService.
 */
package com.ibm.cfm.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.slm.Metric;
import com.ibm.cfm.slm.SlmDataService;
import com.ibm.cfm.test.WebAppServer;
import com.ibm.icu.util.ULocale;

/**
 * Tags read from the tag files under the install root (bound here to a folder of the test's own),
 * and licence-usage metrics logged into their output folder and stored (SlmDataService).
 */
public class AboutAndSlmTest {

	/**
	 * ROOT is the naming entry that holds the install folder. PRODUCT is the persistent id a swid
	 * tag must carry to be counted: a tag with another id is ignored.
	 */
	private static final String ROOT = "cell/persistent/CFM_INSTALL_ROOT", PRODUCT = "9b561dcdd1164157a8c94f9b296aa2a3";
	private static final ULocale EN = ULocale.ENGLISH;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private Object shipped;

	@Before
	public void bindRoot() throws Exception {
		WebAppServer.url();
		root = tmp.newFolder("inst");
		// The shipped value is saved so restoreRoot can rebind it after the test.
		shipped = new InitialContext().lookup(ROOT);
		new InitialContext().rebind(ROOT, root.getAbsolutePath());
	}

	/**
	 * Runs even when a test fails, so later tests see the shipped install root again.
	 */
	@After
	public void restoreRoot() throws Exception {
		new InitialContext().rebind(ROOT, shipped);
	}

	private void write(String path, String xml) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a swid tag for PRODUCT. For example, swid("2.0.1", " delta=\"true\"",
	 * "fixId=\"IF1\"") gives a delta tag for fix IF1.
	 */
	private static String swid(String version, String delta, String meta) {
		return "<SoftwareIdentity name=\"Prod\" version=\"" + version + "\"" + delta + "><Meta persistentId=\"" + PRODUCT
				+ "\" " + meta + "/></SoftwareIdentity>";
	}

	/**
	 * Reduces each tag to its component name, fix id or version, followed by ";", so a whole list
	 * compares as one string.
	 */
	private static String names(List<IData> tags) {
		return tags.stream().map(t -> (t instanceof Cmptag ? ((Cmptag) t).componentName
				: t instanceof Fxtag ? ((Fxtag) t).fixId : ((Swidtag) t).version) + ";").collect(Collectors.joining());
	}

	@Test
	public void listsTagsAndFindsFixesInTheTagFiles() throws Exception {
		write("properties/version/b.cmptag", "<c><ComponentName>Web</ComponentName><BuildLevel>b7</BuildLevel></c>");
		write("properties/version/a.cmptag", "<c><ComponentName>Core</ComponentName></c>");
		write("properties/version/if1.fxtag", "<f><FixName>Fix one</FixName><FixID>IF1</FixID><FixType>iFix</FixType></f>");
		write("swidtag/base.swidtag", swid("2.0.0", "", "build_id=\"b7\""));
		write("swidtag/if1.swidtag", swid("2.0.1", " delta=\"true\"", "fixId=\"IF1\""));

		List<IData> cmp = CmptagDataService.singleton().get(EN, null);
		// The list comes back as Core, then Web.
		assertEquals("Core;Web;", names(cmp));
		assertEquals("b7", ((Cmptag) cmp.get(1)).buildLevel);
		assertEquals("IF1;", names(FxtagDataService.singleton().get(EN, null)));
		assertEquals("iFix", ((Fxtag) FxtagDataService.singleton().get(EN, null, "IF1")).fixType);
		SwidtagDataService swid = SwidtagDataService.singleton();
		assertEquals("2.0.0;2.0.1;", names(swid.get(EN, null)));
		assertEquals("2.0.1", ((Swidtag) swid.get(EN, null, "IF1")).version);
		// The installed version is the highest tag version, here the delta 2.0.1.
		assertEquals("2.0.1", swid.getInstalledVersion(EN, null));
		assertEquals(root.getAbsolutePath(), SlmDataService.getInstallDir());
		// Rebinds the shipped root partway through; the @After call rebinds the same value again.
		restoreRoot(); // the tags shipped with the app
		assertEquals("2.0.0.1", swid.getInstalledVersion(EN, null));
		assertEquals("2.0.0.0", ((Cmptag) CmptagDataService.singleton().get(EN, null).get(0)).componentVersion);
		assertEquals("2.0.0.1", ((Fxtag) FxtagDataService.singleton().get(EN, null, "2.0.0-CFM-IF001")).fixVersion);
	}

	@Test
	public void installedVersionComparesNumberParts() throws Exception {
		// As numbers, 10 is greater than 9, so 2.10.0 wins; a plain string comparison would pick
		// 2.9.0.
		write("swidtag/a.swidtag", swid("2.9.0", "", ""));
		write("swidtag/b.swidtag", swid("2.10.0", " delta=\"true\"", "fixId=\"IF10\""));
		assertEquals("2.10.0", SwidtagDataService.singleton().getInstalledVersion(EN, null));
	}

	@Test
	public void unknownFixesAndUnreadableFilesAreLeftOut() throws Exception {
		// A component tag with no name, a fix file that does not parse, and a swid tag of another
		// product are all left out.
		write("properties/version/nameless.cmptag", "<c><ComponentVersion>1</ComponentVersion></c>");
		write("properties/version/broken.fxtag", "<f><FixID>IF9</FixID>");
		write("swidtag/other.swidtag", swid("9.0", "", "fixId=\"IF2\"").replace(PRODUCT, "another"));
		assertEquals(0, CmptagDataService.singleton().get(EN, null).size());
		assertEquals(0, FxtagDataService.singleton().get(EN, null).size());
		// With no swid tag of this product, the installed version falls back to 1.0.
		assertEquals("1.0", SwidtagDataService.singleton().getInstalledVersion(EN, null));
		assertThrows(NotFoundException.class, () -> FxtagDataService.singleton().get(EN, null, "IF9"));
		// A fix id found in a tag that is not a delta gives NotFoundException.
		assertThrows(NotFoundException.class, () -> SwidtagDataService.singleton().get(EN, null, "IF2")); // not a delta
	}

	/**
	 * Builds a metric for PRODUCT that logs into the slm folder under the test root, starting at
	 * the given epoch milliseconds.
	 */
	private Metric metric(String type, int value, long start) {
		Metric m = new Metric();
		m.productName = "CFM";
		m.persistentId = PRODUCT;
		m.path = root.getAbsolutePath();
		m.outputDir = "slm";
		m.type = type;
		m.value = value;
		m.setStartTime(Calendar.getInstance());
		m.getStartTime().setTimeInMillis(start);
		return m;
	}

	@Test
	public void createsLogsReadsAndDeletesMetrics() throws Exception {
		SlmDataService ds = SlmDataService.singleton();
		// One day is 24 × 60 × 60 × 1000 = 86400000 ms.
		long day = 86400000L, start = 1420070400000L; // 2015-01-01T00:00Z
		Metric users = metric("TEST_AUTHORIZED_USER", 3, start);
		users.subType = "Investigator";
		users.getData().put("host", "localhost");
		int id = ((Metric) ds.create(EN, null, users)).id.intValue();
		ds.create(EN, null, metric("TEST_AUTHORIZED_USER", 5, start + day));
		ds.create(EN, null, metric("TEST_INSTALL", 1, start));
		// A metric with no type is rejected before it is logged, which the three log lines below
		// confirm.
		assertThrows(BadRequestException.class, () -> ds.create(EN, null, metric(null, 1, start))); // neither logged nor stored

		String log = new String(Files.readAllBytes(new File(root, "slm/" + PRODUCT + ".metrics").toPath()), StandardCharsets.UTF_8);
		// Each log line is tab-separated: type, subtype, value and start time in UTC with
		// milliseconds.
		assertTrue(log, log.contains("\tTEST_AUTHORIZED_USER\tInvestigator\t3\t2015-01-01T00:00:00.000Z\t"));
		assertEquals(3, log.split("\n").length);

		Metric read = (Metric) ds.get(EN, null, id);
		assertEquals("Investigator", read.subType);
		assertEquals(start, read.getStartTime().getTimeInMillis());
		assertEquals(start, read.getEndTime().getTimeInMillis()); // no end time: the start is stored
		assertEquals("localhost", read.getData().get("host"));
		assertEquals(3, ((Metric) ds.getByType(EN, null, "TEST_AUTHORIZED_USER", null).get(0)).value);
		// At least 3, because the store may already hold metrics from earlier runs.
		assertTrue(ds.get(EN, null).size() >= 3);

		// Deletes metrics that start strictly before start + day. This removes the first user
		// metric and the install metric and keeps the second user metric, which starts exactly at
		// the cutoff.
		ds.deleteBeforeStartTime(EN, null, new Date(start + day));
		assertEquals(0, ds.getByType(EN, null, "TEST_INSTALL", null).size());
		List<IData> left = ds.getByType(EN, null, "TEST_AUTHORIZED_USER", null);
		assertEquals(1, left.size());
		ds.delete(EN, null, ((Metric) left.get(0)).id.intValue());
		assertThrows(NotFoundException.class, () -> ds.get(EN, null, id));
		// A null cutoff fails as a server error, not a bad request.
		assertThrows(InternalServerErrorException.class, () -> ds.deleteBeforeStartTime(EN, null, null));
	}
}
