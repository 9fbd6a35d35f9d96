/*
 * Checks the extensions, types and solutions endpoints over HTTP against fixed seed rows, always
 * as the user tina. It checks label sorting by locale, combined filters, the choice of a single
 * solution criterion, and reads by id. The tests assert on exact id lists in order, so they depend
 * on the seed data and its English and French labels.
 */
package com.ibm.cfm.extension.rs;

import static com.ibm.cfm.test.WebAppServer.call;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.ibm.cfm.extension.Extension;
import com.ibm.cfm.extension.ExtensionDataService;
import com.ibm.cfm.test.WebAppServer.Reply;
import com.ibm.icu.util.ULocale;

/**
 * The extensions API (/extensions, /types, /solutions) through HTTP, on the seed rows of cfdb.sql.
 */
public class ExtensionResourcesTest
{
	/**
	 * Fails with the reply body as the message unless the status is 200, then parses the body with
	 * Jackson 1.x.
	 */
	private static JsonNode get(String path) throws Exception
	{
		Reply reply = call("GET", path, "tina", null);
		assertEquals(reply.body(), 200, reply.status);
		return new ObjectMapper().readTree(reply.body());
	}

	/** The ids of a JSON array, in order, as text like "[4, 1]". */
	private static String ids(String path) throws Exception
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (JsonNode item : get(path)) {
			ids.add(item.get("id").getIntValue());
		}
		return ids.toString();
	}

	@Test
	public void listsExtensionsSortedByLocalizedLabel() throws Exception
	{
		JsonNode all = get("/rest/extensions");
		assertEquals("Analyst notes", all.get(0).get("label").get("i18nLabel").getTextValue());
		// The English order goes by label, with Analyst notes (id 4) first. It is not the id
		// order.
		assertEquals("[4, 1, 2, 3]", ids("/rest/extensions"));
		// French labels: Carte, Chronologie, Graphique de volume, Notes des analystes
		assertEquals("[2, 1, 3, 4]", ids("/rest/extensions?locale=fr"));
	}

	@Test
	public void filtersExtensionsByEveryGivenFilter() throws Exception
	{
		// Each query returns only rows that match all of its given filters. typeId=2 with
		// solutionType=case therefore matches nothing.
		assertEquals("[1, 3]", ids("/rest/extensions?default=1&solutionType=case"));
		assertEquals("[1]", ids("/rest/extensions?typeId=1&default=1"));
		assertEquals("[2]", ids("/rest/extensions?solutionType=case&name=map"));
		assertEquals("[]", ids("/rest/extensions?typeId=2&solutionType=case"));
		// a query with no filter set gives every extension
		assertEquals(4, ExtensionDataService.singleton().get(ULocale.ENGLISH, null, new Extension(), null).size());
	}

	@Test
	public void listsAndFiltersExtensionTypes() throws Exception
	{
		JsonNode all = get("/rest/types?locale=fr");
		assertEquals(3, all.size());
		assertEquals("Graphique", all.get(2).get("label").get("i18nLabel").getTextValue());
		assertEquals(1, all.get(2).get("parentId").getIntValue());
		assertEquals("[1]", ids("/rest/types?type=view"));
		assertEquals("[3]", ids("/rest/types?parentId=1"));
		assertEquals("[]", ids("/rest/types?type=view&parentId=1"));
	}

	@Test
	public void listsSolutionExtensionsByTheFirstGivenCriterion() throws Exception
	{
		JsonNode all = get("/rest/solutions");
		assertEquals(4, all.size());
		assertEquals("Event timeline", all.get(3).get("label").get("i18nLabel").getTextValue());
		assertEquals(200, all.get(3).get("associatedId").getIntValue());
		// Solutions 1 and 4 both point at extension 1. Filtering by extensionType gives a wider
		// set that also holds solution 2.
		assertEquals("[1, 4]", ids("/rest/solutions?extensionId=1"));
		assertEquals("[1, 2, 4]", ids("/rest/solutions?extensionType=1"));
		assertEquals("[1, 2]", ids("/rest/solutions?solutionType=case&associatedId=100"));
		assertEquals("[3]", ids("/rest/solutions?solutionType=alert"));
		// extensionId comes before solutionType; associatedId needs a solutionType
		assertEquals("[3]", ids("/rest/solutions?extensionId=4&solutionType=case"));
		// associatedId without solutionType is rejected with 400 and does not fall back to an
		// unfiltered list.
		assertEquals(400, call("GET", "/rest/solutions?associatedId=200", "tina", null).status);
	}

	@Test
	public void readsEachByIdOr404() throws Exception
	{
		assertEquals("Volume chart", get("/rest/extensions/3").get("label").get("i18nLabel").getTextValue());
		assertEquals("tool", get("/rest/types/2").get("type").getTextValue());
		JsonNode solution = get("/rest/solutions/4");
		assertEquals(1, solution.get("extensionId").getIntValue());
		assertEquals("case", solution.get("solutionType").getTextValue());
		// A non-numeric id ("x") also gives 404, not 400.
		for (String path : new String[] { "/rest/extensions/99", "/rest/extensions/x", "/rest/types/9", "/rest/solutions/9" }) {
			assertEquals(path, 404, call("GET", path, "tina", null).status);
		}
	}
}
