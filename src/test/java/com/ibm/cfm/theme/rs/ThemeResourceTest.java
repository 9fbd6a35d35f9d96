/*
 * Calls the theme REST endpoints over HTTP as sam, ivan and admin, and checks JSON bodies by
 * substring and regex against the seeded database. Each user's page list shows the role filter and
 * the menu order. Single-page reads show the nested colour scheme, labels, menus and
 * authorizations. The login page test posts a customization, reads it laid over the defaults, then
 * resets it with DELETE and checks that the defaults return.
 */
package com.ibm.cfm.theme.rs;

import static com.ibm.cfm.test.WebAppServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ibm.cfm.test.WebAppServer.Reply;

/**
 * The theme API (colour schemes, pages, login page) through HTTP, on the seed data of cfdb.sql.
 */
public class ThemeResourceTest
{
	/**
	 * Captures each page name of the form cfm.<word> from the list body.
	 */
	private static final Pattern PAGE_NAME = Pattern.compile("\"name\":\"(cfm\\.\\w+)\"");

	/**
	 * Expects 204 for DELETE and 200 for every other method, with the reply body as the failure
	 * message.
	 */
	private static Reply ok(String method, String path, String user, String json) throws Exception
	{
		Reply reply = call(method, path, user, json);
		assertEquals(reply.body(), method.equals("DELETE") ? 204 : 200, reply.status);
		return reply;
	}

	private static List<String> pageNames(String user) throws Exception
	{
		List<String> names = new ArrayList<String>();
		// find walks the body from the start, so the list keeps the order the server sent.
		for (Matcher m = PAGE_NAME.matcher(ok("GET", "/rest/pages", user, null).body()); m.find();)
			names.add(m.group(1));
		return names;
	}

	@Test
	public void colourSchemesAreListedAndReadByName() throws Exception
	{
		String all = ok("GET", "/rest/schemes", "ivan", null).body();
		// The list holds at least the light and dark schemes.
		assertTrue(all, all.contains("\"name\":\"light\"") && all.contains("\"name\":\"dark\""));
		String dark = ok("GET", "/rest/schemes/dark", "ivan", null).body();
		// A single scheme carries its label, its CSS list and a numeric lastUpdateDate.
		assertTrue(dark, dark.contains("\"i18nLabel\":\"Dark\"") && dark.contains("\"uncompressedDojoCss\":[\"/ibm/cfm/theme/css/dark.css\"]")
				&& dark.matches(".*\"lastUpdateDate\":\\d+.*"));
		assertEquals(404, call("GET", "/rest/schemes/none", "ivan", null).status);
	}

	/** Only the pages granted to the current role, not hidden; operations first, then by label, admin pages last. */
	@Test
	public void pagesFollowTheCurrentRoleInMenuOrder() throws Exception
	{
		// "Alert triage" sorts before "Investigation"; the operations page comes first though its label sorts later
		assertEquals(Arrays.asList("cfm.Operations", "cfm.TriageAnalyst", "cfm.Investigator", "cfm.Supervisor", "cfm.About"),
				pageNames("sam"));
		// ivan gets a shorter list than sam, and admin alone gets cfm.Users.
		assertEquals(Arrays.asList("cfm.Operations", "cfm.Investigator"), pageNames("ivan"));
		assertEquals(Arrays.asList("cfm.Operations", "cfm.About", "cfm.Users"), pageNames("admin"));
	}

	@Test
	public void onePageIsReadWithItsPartsWhenGranted() throws Exception
	{
		// cfm.Investigator lists Investigator among its authorizations, so ivan may read it.
		String page = ok("GET", "/rest/pages/cfm.Investigator", "ivan", null).body();
		for (String part : new String[] { "\"colorScheme\":{", "\"name\":\"light\"", "\"title\":{\"group\":\"cfmMenu\",\"key\":\"investigation\",\"i18nLabel\":\"Investigation\"}",
				"{\"label\":{\"group\":\"cfmMenu\",\"key\":\"logout\",\"i18nLabel\":\"Log out\"},\"action\":\"logout\"}",
				"\"helpMenus\":[{\"label\":{\"group\":\"cfmMenu\",\"key\":\"help\",\"i18nLabel\":\"Help\"}",
				"\"scripts\":[\"/ibm/cfm/theme/dojo/dojo.min.js\"]", "\"centerWidget\":{\"type\":\"cfm/widget/PageContent\",\"page\":\"cfm.Investigator\"}",
				"\"authorizations\":[\"Investigator\",\"Supervisor\"]" })
			assertTrue(part + " in " + page, page.contains(part));
		// The text _title appears nowhere in the reply.
		assertFalse(page, page.contains("_title"));
		// a hidden page is not listed but can be read
		assertTrue(ok("GET", "/rest/pages/cfm.Help", "ivan", null).body().contains("\"hidden\":true"));
		// A page that exists but is not granted gives 403; an unknown page gives 404.
		assertEquals(403, call("GET", "/rest/pages/cfm.Users", "ivan", null).status);
		assertEquals(404, call("GET", "/rest/pages/cfm.None", "ivan", null).status);
	}

	/** Defaults + installed version, the stored customization laid over them (copyright excepted), and the reset. */
	@Test
	public void loginPageOverlayIsStoredReadAndReset() throws Exception
	{
		String defaults = ok("GET", "/rest/loginpages", "admin", null).body();
		// The defaults include the product version, login.css and the title label CFM.
		assertTrue(defaults, defaults.contains("\"productVersion\":\"2.0.0.1\"") && defaults.contains("login.css")
				&& defaults.contains("\"title\":{\"group\":\"cfmLogin\",\"key\":\"productName\",\"i18nLabel\":\"CFM\"}"));

		// The posted title carries an en resource, so it is stored and the reply's label resolves
		// to Welcome.
		String posted = ok("POST", "/rest/loginpages", "admin", "{\"backgroundImage\":\"/img/bg.png\",\"css\":[\"/my.css\"],"
				+ "\"copyright\":{\"group\":\"mine\",\"key\":\"c\"},\"title\":{\"group\":\"cfmLoginCustom\",\"key\":\"title\","
				+ "\"resources\":[{\"group\":\"cfmLoginCustom\",\"key\":\"title\",\"locale\":\"en\",\"value\":\"Welcome\"}]}}").body();
		assertTrue(posted, posted.contains("\"title\":{\"group\":\"cfmLoginCustom\",\"key\":\"title\",\"i18nLabel\":\"Welcome\"}"));

		String read = ok("GET", "/rest/loginpages", "admin", null).body();
		assertTrue(read, read.contains("\"backgroundImage\":\"/img/bg.png\"") && read.contains("\"css\":[\"/my.css\"]")
				&& read.contains("\"i18nLabel\":\"Welcome\"") && read.contains("\"favIcon\":\"/ibm/cfm/theme/public/login/favicon.ico\"")
				&& read.contains("\"copyright\":{\"group\":\"CFMLogin\",\"key\":\"msg_copyright\""));

		ok("DELETE", "/rest/loginpages", "admin", null);
		// After the reset the reply equals the defaults read before the post.
		assertEquals(defaults, ok("GET", "/rest/loginpages", "admin", null).body());
		// the reset also removed the custom title text: the label falls back to the key
		String again = ok("POST", "/rest/loginpages", "admin", "{\"title\":{\"group\":\"cfmLoginCustom\",\"key\":\"title\"}}").body();
		// The label resolves to its own key, title.
		assertTrue(again, again.contains("\"key\":\"title\",\"i18nLabel\":\"title\"}"));
		// Removes the stored customization again, so the defaults hold after this test.
		ok("DELETE", "/rest/loginpages", "admin", null);
	}
}
