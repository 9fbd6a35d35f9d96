/*
 * Checks shared helpers in isolation, with no embedded server: JSON parsing and placeholder
 * substitution, SQL text substitution with quote doubling, commit failure reporting, the
 * role-group literal, and ISO 8601 parsing, formatting and zone lookup.
 */
package com.ibm.cfm.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.Test;

import com.ibm.cfm.exceptions.ISO8601Exception;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.l10n.ISO8601Utils;
import com.ibm.cfm.user.SecurityDataService;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class UtilsTest {

	@Test
	public void jsonUtilsParseAndSubstitute() throws Exception {
		// JSON integers parse as Long, and null input gives an empty object.
		assertEquals(Long.valueOf(7), JSONUtils.parse("{\"a\": 7}").get("a"));
		assertTrue(JSONUtils.parse(null).isEmpty());
		// With the strict flag true, text that is not a JSON object gives null, including an
		// array; with false it gives an empty object.
		assertNull(JSONUtils.parse("plain label", true));
		assertNull(JSONUtils.parse("[1]", true));
		assertTrue(JSONUtils.parse("plain label", false).isEmpty());

		JSONObject config = JSONUtils.parse("{\"locale\": \"${browserLocale}\", \"paths\": [\"nls/${browserLocale}\"], \"n\": 1}");
		// The pattern is a regular expression, so $ and the braces are escaped; the substitution
		// reaches strings inside arrays too.
		JSONObject done = JSONUtils.substitute(config, "\\$\\{browserLocale\\}", "fr");
		assertEquals("fr", done.get("locale"));
		assertEquals("nls/fr", ((JSONArray) done.get("paths")).get(0));
		// The input object is unchanged, so substitute returns a new object.
		assertEquals("${browserLocale}", config.get("locale"));
	}

	@Test
	public void jdbcSubstitutesQuotedValuesAndReportsAFailedCommit() {
		String sql = "select * from tenant where tenantId='{1}' and name='{0}'";
		// {n} takes args[n]: {1} becomes t1 and {0} becomes Ada.
		assertEquals("select * from tenant where tenantId='t1' and name='Ada'", JdbcUtils.singleton().substituteSql(sql, new Object[] { "Ada", "t1" }));
		// A single quote in a value is doubled, so O'Brien stays inside the quoted literal.
		assertEquals("select * from tenant where tenantId='t1' and name='O''Brien'", JdbcUtils.singleton().substituteSql(sql, new Object[] { "O'Brien", "t1" }));
		// A proxy Connection whose getAutoCommit returns false and whose commit throws; every
		// other method returns null.
		Connection lost = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if (method.getName().equals("commit")) throw new SQLException("connection lost");
			return method.getName().equals("getAutoCommit") ? Boolean.FALSE : null;
		});
		// The anonymous subclass calls commit in its initializer, so the SQLException comes out of
		// the construction.
		assertThrows(SQLException.class, () -> new JdbcUtils() {{ commit(lost); }});
	}

	@Test
	public void defaultRoleGroupsLiteralParses() throws Exception {
		// the literal ends with "}, ]"
		JSONArray roleGroups = JSONArray.parse(SecurityDataService.defaultRoleGroups);
		// The literal holds four role groups; the first is Administrator, mapped first to
		// CFAdministrators.
		assertEquals(4, roleGroups.size());
		JSONObject admin = (JSONObject) roleGroups.get(0);
		assertEquals("Administrator", admin.get("roleName"));
		assertEquals("CFAdministrators", ((JSONArray) admin.get("groups")).get(0));
	}

	@Test
	public void iso8601ParseFormatAndZones() throws Exception {
		// Trace: 14:30:00.25 at +02:00 is 12:30:00.250 UTC, and the fraction .25 is 250 ms.
		Calendar cal = ISO8601Utils.parse("2015-03-01T14:30:00.25+02:00");
		Timestamp ts = ISO8601Utils.asTimestamp(cal);
		assertEquals("2015-03-01T12:30:00.250Z", ISO8601Utils.asString(ts));
		assertEquals(ts.getTime(), ISO8601Utils.parse(ISO8601Utils.asString(ts)).getTimeInMillis());
		// The offset may omit its colon: 07:30 at -0500 plus 5 h is the same 12:30 UTC.
		assertEquals(ts.getTime(), ISO8601Utils.parse("2015-03-01T07:30:00.250-0500").getTimeInMillis());
		// A month of 13, free text and null all raise ISO8601Exception.
		for (String bad : new String[] { "2015-13-01", "yesterday", null }) {
			try {
				ISO8601Utils.parse(bad);
				fail(bad);
			} catch (ISO8601Exception expected) {
			}
		}
		assertEquals(0, ISO8601Utils.getTimeZone("Z").getRawOffset());
		// -(5 × 60 + 30) × 60000 = -19800000 ms.
		assertEquals(-(5 * 60 + 30) * 60000, ISO8601Utils.getTimeZone("-05:30").getRawOffset());
		// Named zones resolve too; the raw offset leaves out daylight saving, so Paris is +1 h.
		assertEquals(3600000, ISO8601Utils.getTimeZone("Europe/Paris").getRawOffset());
		assertEquals(0, ISO8601Utils.getTimeZone("GMT").getRawOffset());
	}
}
