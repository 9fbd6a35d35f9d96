/*
 * Runs SyspropDataService against the embedded web app's database: create, read by id and by
 * stereotype, listing, update and delete, then typed getters that parse a stored value as integer,
 * long, double, boolean, JSON object or JSON array and fall back when the value is missing or
 * cannot be parsed. The last test checks seeded settings that other code reads. Properties are
 * looked up by stereotype; every property made here has the name test.
 */
package com.ibm.cfm.sysprop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.test.WebAppServer;
import com.ibm.icu.util.ULocale;

/**
 * System properties through SyspropDataService and the DAO on the web app's jdbc/cfdb.
 */
public class SyspropDataServiceTest {

	private static final ULocale EN = ULocale.ENGLISH;
	private static final SyspropDataService DS = SyspropDataService.singleton();

	@BeforeClass
	public static void bindJndi() throws Exception {
		// Starts the server so its database is bound before any test uses DS.
		WebAppServer.url();
	}

	/**
	 * The name is the same for every property; the stereotype is what the reads, updates and
	 * deletes go by.
	 */
	private static Sysprop prop(String stereotype, String value) {
		Sysprop p = new Sysprop();
		p.name = "test";
		p.stereotype = stereotype;
		p.value = value;
		return p;
	}

	@Test
	public void storesReadsUpdatesAndDeletesProperties() throws Exception {
		// create returns the stored row with its id and a positive lastUpdateDate.
		Sysprop created = (Sysprop) DS.create(EN, null, prop("TEST.Limit", "42"));
		assertTrue(created.lastUpdateDate > 0);
		assertEquals("TEST.Limit", ((Sysprop) DS.get(EN, null, created.id.intValue())).stereotype);
		assertEquals(created.id, ((Sysprop) DS.get(EN, null, "TEST.Limit")).id);
		assertTrue(DS.get(EN, null).stream().anyMatch(d -> created.id.equals(((Sysprop) d).id)));
		// "42" parses both as Integer and as Long.
		assertEquals(Integer.valueOf(42), DS.getAsInteger("TEST.Limit"));
		assertEquals(Long.valueOf(42), DS.getAsLong("TEST.Limit"));
		created.value = "TRUE";
		assertEquals("TRUE", ((Sysprop) DS.update(EN, null, created)).value);
		// The stored value TRUE reads as true.
		assertTrue(DS.getAsBoolean("TEST.Limit", false));
		// A new object without an id still updates the row, since update finds it by stereotype;
		// an unstored stereotype is refused below.
		DS.update(EN, null, prop("TEST.Limit", "{\"a\":[1,2]}"));
		assertEquals("[1,2]", DS.getAsJsonObject("TEST.Limit").get("a").toString());
		DS.update(EN, null, prop("TEST.Limit", "[1,2]"));
		assertEquals(2, DS.getAsJsonArray("TEST.Limit").size());

		DS.delete(EN, null, "TEST.Limit");
		assertFalse(DS.doesSyspropExist("TEST.Limit"));
		Sysprop other = (Sysprop) DS.create(EN, null, prop("TEST.Other", "x"));
		DS.delete(EN, null, other.id.intValue());
		// Reading a deleted id gives null rather than an exception, and deleting it again, or
		// deleting a stereotype that is gone, does nothing.
		assertNull(DS.get(EN, null, other.id.intValue()));
		DS.delete(EN, null, other.id.intValue()); // no longer stored: nothing to do
		DS.delete(EN, null, "TEST.Other");
	}

	@Test
	public void typedReadsFallBackAndBadInputIsRefused() throws Exception {
		// A missing property gives the default passed in, or an empty JSON object or array.
		assertEquals(Boolean.TRUE, DS.getAsBoolean("TEST.Missing", true));
		assertEquals("d", DS.getAsString("TEST.Missing", "d"));
		assertTrue(DS.getAsJsonObject("TEST.Missing").isEmpty() && DS.getAsJsonArray("TEST.Missing").isEmpty());
		assertNull(DS.get(EN, null, "TEST.Missing"));
		DS.create(EN, null, prop("TEST.Bad", "1.5"));
		// 1.5 is not an integer, so getAsInteger gives 0; getAsBoolean gives false despite the
		// default true, so the default applies only when the property is missing.
		assertEquals(Integer.valueOf(0), DS.getAsInteger("TEST.Bad"));
		assertEquals(1.5, DS.getAsDouble("TEST.Bad"), 0);
		assertFalse(DS.getAsBoolean("TEST.Bad", true));
		DS.delete(EN, null, "TEST.Bad");
		// A blank stereotype is refused on create.
		assertThrows(BadRequestException.class, () -> DS.create(EN, null, prop(" ", "x")));
		assertThrows(BadRequestException.class, () -> DS.update(EN, null, prop("TEST.NotStored", "x")));
	}

	@Test
	public void seedHoldsTheSettingsTheCodeReads() {
		assertEquals("en", DS.getAsJsonObject("CF.UI.I18nLocales").get("default"));
		assertEquals(4, DS.getAsJsonArray("CF.REG.RoleGroups").size());
		assertTrue(DS.getAsBoolean("CF.REG.ReadWrite", false) && DS.getAsLong("CF.REG.CacheTimeout") > 0);
		// JSON numbers in a seeded value come back as Long.
		assertEquals(Long.valueOf(64), DS.getAsJsonObject("CF.UI.ExportOptions").get("fileNameLength"));
		assertTrue(DS.getAsJsonObject("CF.UI.ExportConfig").containsKey("encodings"));
		assertTrue(DS.getValue("CF.REST.APPSERVER.URL").startsWith("https://localhost:"));
		for (String folder : new String[] { "CF.CFAR.StorageLocation", "CF.CFAR.ArchiveLocation", "CF.EXPORT.StorageLocation" })
			assertTrue(folder, DS.getValue(folder).startsWith("target/"));
		assertTrue(DS.doesSyspropExist("CF.UI.LoginPage"));
	}
}
