/*
 * Exercises the i18n data service against the embedded web app's database and its JNDI-bound
 * cache. Resources are created, localized through the locale fallback chain, updated, replaced and
 * deleted, and the tests check that cache entries keyed group/locale/key are removed on writes.
 * Collections pair a label with its resources and are read from plain text, a JSON group/key
 * reference or separate group and key arguments. Further tests cover locale and time-zone
 * resolution order, calendar formats, the bundle helper, UUIDs and colour conversion. The server
 * must be started first, because DS is built from a setting and a cache it reaches through JNDI.
 */
package com.ibm.cfm.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.cfm.color.ColorPalette;
import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ConflictException;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.cfm.sysprop.Sysprop;
import com.ibm.cfm.sysprop.SyspropDataService;
import com.ibm.cfm.test.WebAppServer;
import com.ibm.cfm.user.User;
import com.ibm.cfm.user.UserDataService;
import com.ibm.cfm.uuid.UUID;
import com.ibm.icu.util.ULocale;

/**
 * i18n resources through I18nDataService and I18nCollection, with the web app's database and cache
 * (CF.UI.I18nLocales: default en, alternate fr); locales, time zones and calendars (L10NUtils); the
 * small helpers other parts call.
 */
public class I18nServicesTest {

	/**
	 * FR_CA has no resources of its own, so it exercises the step from a regional locale to its
	 * language.
	 */
	private static final ULocale EN = ULocale.ENGLISH, FR = ULocale.FRENCH, FR_CA = new ULocale("fr_CA");
	/**
	 * Shared by all tests; each test that writes resources uses its own group (TestMenu,
	 * TestLabel, TestCrud), so their rows and cache keys never overlap.
	 */
	private static I18nDataService DS;

	/**
	 * JUnit runs this once, before any test in the class.
	 */
	@BeforeClass
	public static void bindJndi() throws Exception {
		// Starts the embedded server only on the first call; later calls return the base URL it
		// kept.
		WebAppServer.url();
		DS = I18nDataService.singleton(); // reads its locales and finds its cache through JNDI
	}

	/**
	 * Builds an unsaved resource with no id or lastUpdateDate; a null key lets create generate
	 * one, as resourceRulesAndErrorPaths shows.
	 */
	private static Resource res(String group, String locale, String key, String value) {
		Resource r = new Resource(group, key);
		r.locale = locale;
		r.value = value;
		return r;
	}

	@Test
	public void localizesWithFallbackOrderArgsAndCache() throws Exception {
		// Only en and fr hold save, and only en holds open, so open in fr has to fall back to en.
		DS.create(EN, null, res("TestMenu", "en", "save", "Save {0}"));
		// The returned fr resource keeps the id and lastUpdateDate that the later update needs to
		// pass the conflict check.
		Resource fr = (Resource) DS.create(EN, null, res("TestMenu", "fr", "save", "Enregistrer {0}"));
		DS.create(EN, null, res("TestMenu", "en", "open", "Open"));

		// Trace: fr-CA has no rows, fr has "Enregistrer {0}", and the argument x fills {0}; "d" is
		// used only when no locale has the key.
		assertEquals("Enregistrer x", DS.localize(FR_CA, null, "TestMenu", "save", "d", "x")); // fr-ca, fr
		assertEquals("Open", DS.localize(FR, null, "TestMenu", "open", "d")); // fr, en
		// Because German is not in the configured locales, the lookup ends at the default en.
		assertEquals("Save x", DS.localize(ULocale.GERMAN, null, "TestMenu", "save", "d", "x")); // de: not an i18n locale
		// A JSON group/key reference resolves like the separate arguments, with no default text
		// passed.
		assertEquals("Open", DS.localize(FR, null, "{\"group\":\"TestMenu\",\"key\":\"open\"}"));

		Map<?, ?> cache = (Map<?, ?>) new InitialContext().lookup(I18nDataService.JNDI_LOCAL_CACHE);
		// The localize calls above filled this entry.
		assertTrue(cache.containsKey("TestMenu/fr/save"));
		fr.value = "Sauver {0}";
		// The update removes the changed entry, so the next localize reads the new value from the
		// database.
		DS.update(EN, null, fr);
		assertFalse(cache.containsKey("TestMenu/fr/save"));
		assertEquals("Sauver x", DS.localize(FR, null, "TestMenu", "save", "d", "x"));

		// The fr text for save is merged with the en text for open, which fr lacks.
		assertEquals("{\"save\":\"Sauver {0}\",\"open\":\"Open\"}", DS.getAsJson(FR, null, "TestMenu").toString()); // en fills gaps
		// Deleting the group removes its rows in every locale and their cache entries, so localize
		// falls back to the default "d".
		DS.delete(EN, null, "TestMenu");
		assertFalse(cache.containsKey("TestMenu/en/open"));
		assertEquals("d", DS.localize(FR, null, "TestMenu", "open", "d"));
	}

	@Test
	public void collectionsAreReadWrittenReplacedAndDeleted() throws Exception {
		// Writing stores one row per locale under the same group and key.
		new I18nCollection("TestLabel", "title", Arrays.asList(res("TestLabel", "en", "title", "Title"),
				res("TestLabel", "fr", "title", "Titre"))).write(EN, null);
		ServiceConfiguration withResources = new ServiceConfiguration();
		// With this flag set, read attaches the stored resources as well as resolving the label.
		withResources.put("IBM-I18n-Collections", Boolean.TRUE);
		I18nCollection read = I18nCollection.read(FR, null, "{\"group\":\"TestLabel\",\"key\":\"title\"}", withResources);
		assertEquals("Titre", read.i18nLabel);
		assertEquals(2, read.getResources().size());

		// A second write with only en replaces the stored rows for the key, so the fr row is gone
		// and fr falls back to "Heading".
		new I18nCollection("TestLabel", "title", Arrays.asList(res("TestLabel", "en", "title", "Heading"))).write(EN, null);
		read = I18nCollection.read(FR, null, "TestLabel", "title");
		assertEquals("Heading", read.i18nLabel);
		// Without the flag, no resources are attached.
		assertNull(read.getResources());

		read.delete(EN, null);
		// After delete the label falls back to the key itself; text that is not JSON is used as
		// the label as is, and an empty JSON object gives an empty label.
		assertEquals("title", I18nCollection.read(FR, null, "TestLabel", "title").i18nLabel);
		assertEquals("plain text", I18nCollection.read(FR, null, "plain text").i18nLabel);
		assertEquals("", I18nCollection.read(FR, null, "{}").i18nLabel);
	}

	@Test
	public void resourceRulesAndErrorPaths() throws Exception {
		// With a null key, create generates "i18n_" followed by a 36-character UUID.
		Resource made = (Resource) DS.create(EN, null, res("TestCrud", "en", null, "v"));
		assertTrue(made.key, made.key.matches("i18n_[0-9a-f-]{36}"));
		DS.create(EN, null, res("TestCrud", "fr", made.key, "w"));
		I18nJsonQuery all = new I18nJsonQuery();
		all.json = "{\"group\":\"TestCrud\",\"key\":\"" + made.key + "\"}";
		// The query matches both locale rows of the generated key.
		assertEquals(2, DS.get(EN, null, all).size());

		Resource stale = res("TestCrud", "en", made.key, "stale");
		stale.id = made.id;
		// A lastUpdateDate one minute older than the stored one marks the update as stale, giving
		// a conflict.
		stale.lastUpdateDate = made.lastUpdateDate - 60000;
		assertThrows(ConflictException.class, () -> DS.update(EN, null, stale));
		// de is not a configured locale, so create refuses it.
		assertThrows(BadRequestException.class, () -> DS.create(EN, null, res("TestCrud", "de", "k", "not an i18n locale")));
		assertThrows(InternalServerErrorException.class, () -> DS.replace(EN, null, "TestCrud", "k",
				Arrays.asList(res("TestCrud", "en", "k", "a"), res("TestCrud", "en", "other", "b"))));
		// Deleting by id; the second delete of the same id below is accepted without error.
		DS.delete(EN, null, made.id.intValue());
		assertThrows(NotFoundException.class, () -> DS.get(EN, null, made.id.intValue()));
		DS.delete(EN, null, made.id.intValue()); // no row left: nothing to do
		// Restoring the stored lastUpdateDate gets the update past the conflict check to the
		// missing row, which gives not found.
		stale.lastUpdateDate = made.lastUpdateDate;
		assertThrows(NotFoundException.class, () -> DS.update(EN, null, stale));
	}

	@Test
	public void aLocaleSettingThatCannotBeReadLeavesTheDefaultLocale() throws Exception {
		// The setting is changed in the database and put back in finally, so later tests and DS
		// still see en and fr.
		SyspropDataService sysprops = SyspropDataService.singleton();
		Sysprop locales = (Sysprop) sysprops.get(EN, null, "CF.UI.I18nLocales");
		String value = locales.value;
		try {
			locales.value = "{\"default\":\"en\",\"alternates\":\"fr\"}"; // alternates is no list
			sysprops.update(EN, null, locales);
			// A fresh instance made through the private constructor reads the setting anew; the
			// shared singleton is left as it is.
			Constructor<I18nDataService> constructor = I18nDataService.class.getDeclaredConstructor();
			constructor.setAccessible(true); // a first load, as at start
			// With alternates not a list, only the default en is kept.
			assertEquals(Collections.singleton("en"), constructor.newInstance().getI18nAllLocales());
		} finally {
			locales.value = value;
			sysprops.update(EN, null, locales);
		}
	}

	@Test
	public void localeAndTimeZoneComeFromRequestThenUserThenDefault() throws Exception {
		Principal sam = () -> "sam";
		// The q parameter in the request value is ignored, and fr-CA is used.
		assertEquals(FR_CA, L10NUtils.getLocale(sam, "fr-CA;q=0.8", "de"));
		assertEquals(EN, L10NUtils.getLocale((Principal) null, null, "de")); // Accept-Language plays no part
		assertEquals("Europe/Paris", L10NUtils.getTimeZone(sam, "Europe/Paris").getID());
		// A blank zone and no user give GMT.
		assertEquals("GMT", L10NUtils.getTimeZone((Principal) null, " ").getID());
		// The lookups read this cached object, so changing its fields changes their results;
		// finally restores them.
		User user = UserDataService.singleton().get(sam); // the cached profile the lookups read
		String language = user.preferredLanguage, zone = user.timeZone;
		try {
			user.preferredLanguage = "fr";
			// An offset form: -05:00 gives a raw offset of -5 × 3600000 = -18000000 ms.
			user.timeZone = "-05:00";
			// A blank request locale is skipped, so the profile's fr is used.
			assertEquals(FR, L10NUtils.getLocale(sam, " ", null));
			assertEquals(-5 * 3600000, L10NUtils.getTimeZone(sam, null).getRawOffset());
			user.preferredLanguage = "xx"; // not a language the product offers
			// A language that is not offered falls through to en.
			assertEquals(EN, L10NUtils.getLocale(sam, null, null));
		} finally {
			user.preferredLanguage = language;
			user.timeZone = zone;
		}
	}

	@Test
	public void calendarsDateFormatsDaysAndMonths() {
		Date newYear2015 = new Date(1420070400000L); // 2015-01-01T00:00Z
		// Each calendar must print its own year for the same instant; the +02:00 zone turns
		// midnight UTC into 2:00:00.
		String[][] cases = { { "gregorian", "2015" }, { "hebrew", "5775" }, { "islamic", "1436" }, { "buddhist", "2558" } };
		for (String[] c : cases) {
			String text = L10NUtils.getDateFormat(EN, "+02:00", c[0]).format(newYear2015);
			assertTrue(c[0] + ": " + text, text.contains(c[1]) && text.contains("2:00:00"));
		}
		// Given only a locale, getDateFormat returns the pattern text rather than a formatter.
		assertEquals("MMMM d, y", L10NUtils.getDateFormat(EN));
		assertEquals("lundi", L10NUtils.getDaysOfWeek(FR).values().iterator().next()); // the week starts on Monday
		// In the US the week starts on Sunday, and its id is "1".
		assertEquals("{\"id\":\"1\",\"value\":\"Sunday\"}", L10NUtils.getDaysOfWeekAsJson(ULocale.US).get(0).toString());
		// Months are keyed from "0".
		assertEquals("January", L10NUtils.getMonthsOfYearAsJson(EN).get("0"));
	}

	@Test
	public void smallHelpersGiveTheirResults() {
		// The test bundle has a French greeting; for German, the base text is used.
		String bundle = "com.ibm.cfm.i18n.testmessages";
		Object[] ada = { "Ada" };
		assertEquals("Bonjour Ada", ISSResourceMgr.getString(ISSResourceMgr.getBundleInstance(FR, bundle), "greeting", ada, "d"));
		assertEquals("Hello Ada", ISSResourceMgr.getString(ULocale.GERMAN, bundle, "greeting", ada, "d"));
		// A missing key gives the default, and an unknown bundle gives null rather than an
		// exception.
		assertEquals("d", ISSResourceMgr.getString(FR, bundle, "missing", null, "d"));
		assertNull(ISSResourceMgr.getBundleInstance(FR, "com.ibm.cfm.i18n.nosuchbundle"));
		assertNotEquals(UUID.createUUID(), UUID.createUUID());
		// A hex colour may come back changed (#FE0101 becomes #FF0000) or unchanged in its own
		// case (#ffffff), and a colour name gives null.
		assertEquals("#FF0000", ColorPalette.convert("#FE0101"));
		assertEquals("#ffffff", ColorPalette.convert("#ffffff"));
		assertNull(ColorPalette.convert("red"));
	}
}
