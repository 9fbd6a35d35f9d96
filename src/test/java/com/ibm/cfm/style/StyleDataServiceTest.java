/*
 * Creates style entries through StyleDataService in the same JVM, on the database the embedded web
 * app binds, and queries them by a partial or full key of page, component, sub-component and
 * context. A page name unique to each run keeps rows from earlier runs out of the counts.
 */
package com.ibm.cfm.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.test.WebAppServer;
import com.ibm.icu.util.ULocale;

/**
 * Style entries stored and read in-process, on the web app's jdbc/cfdb.
 */
public class StyleDataServiceTest
{
	/**
	 * Null fields make a query entry match any value there; a page alone matched both entries.
	 */
	private static StyleEntry entry(String page, String component, String sub, Integer context)
	{
		StyleEntry e = new StyleEntry();
		e.page = page;
		e.component = component;
		e.subComponent = sub;
		e.contextId = context;
		e.configuration = "{\"color\":\"#00ff00\"}";
		return e;
	}

	@Test
	public void storesAndReadsEntriesWithTheirContext() throws Exception
	{
		WebAppServer.url();
		StyleDataService ds = StyleDataService.singleton();
		// System.nanoTime gives each run its own page name.
		String page = "p" + System.nanoTime();
		ds.create(ULocale.ENGLISH, null, entry(page, "grid", "header", 1));
		ds.create(ULocale.ENGLISH, null, entry(page, "grid", "row", 2));

		List<IData> byPage = ds.get(ULocale.ENGLISH, null, entry(page, null, null, null));
		assertEquals(2, byPage.size());
		List<IData> one = ds.get(ULocale.ENGLISH, null, entry(page, "grid", "row", 2));
		assertEquals(1, one.size());
		// Reading fills stereoType with Provider.
		assertEquals("Provider", ((StyleEntry) one.get(0)).stereoType);
		// The same key with context 1 matches nothing, so the context is part of the match.
		assertEquals(0, ds.get(ULocale.ENGLISH, null, entry(page, "grid", "row", 1)).size());

		try {
			// An entry with a null context is refused with BadRequestException.
			ds.create(ULocale.ENGLISH, null, entry(page, "grid", "cell", null));
			fail("an entry without context was stored");
		} catch (BadRequestException e) {
			// expected
		}
	}
}
