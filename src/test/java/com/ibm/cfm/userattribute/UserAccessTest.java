/*
 * Seeds its own rows once through jdbc/cfdb, then calls the data services directly rather than
 * over HTTP. makeRows adds profile attributes 901 and 902 in pane testpane, a French label for
 * 901, and access rows for resources 9001 and 9002 of type testResource. The tests read attributes
 * and labels through UserAttributeDataService and store per-user values and current roles for a
 * uid of their own. They then check access rows against callers' current roles and user rows
 * through AuthorizationDataService and SecurityUtils.
 */
package com.ibm.cfm.userattribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.cfm.authorization.Authorization;
import com.ibm.cfm.authorization.AuthorizationDataService;
import com.ibm.cfm.authorization.AuthorizationQuery;
import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.i18n.Resource;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.test.WebAppServer;
import com.ibm.cfm.user.SecurityUtils;
import com.ibm.icu.util.ULocale;

/**
 * Profile attributes, per-user values and current roles (UserAttributeDataService); access rows and
 * the checks that decide from them (AuthorizationDataService, SecurityUtils).
 */
public class UserAccessTest {

	private static final ULocale EN = ULocale.ENGLISH, FR = ULocale.FRENCH;
	/**
	 * Principal has one abstract method, getName, so each lambda is a caller known only by its
	 * uid.
	 */
	private static final Principal IVAN = () -> "ivan", TINA = () -> "tina", SAM = () -> "sam";
	private static UserAttributeDataService DS;

	@BeforeClass
	public static void makeRows() throws Exception {
		// The URL is unused; the call comes first because the singleton below and insert both look
		// up jdbc/cfdb.
		WebAppServer.url();
		DS = UserAttributeDataService.singleton(); // its JDBC part looks up jdbc/cfdb when made
		// Values bind in the order pid, name, custom, description, label. Row 901 is not custom
		// and its label is JSON naming group TestProfile and key desk. Row 902 is custom and
		// carries a plain-text label.
		insert("insert into cfconfig.profile_attributes_all (pid, name, custom, description, label, profile_pane)"
				+ " values (?, ?, ?, ?, ?, 'testpane')", new Object[][] {
						{ 901, "testDesk", 0, "Desk of the user", "{\"group\":\"TestProfile\",\"key\":\"desk\"}" },
						{ 902, "testShoeSize", 1, null, "Shoe size" } });
		// Stores Bureau under TestProfile/desk, the key 901's label names, so reading under FR
		// gives Bureau.
		Resource fr = new Resource("TestProfile", "desk");
		fr.locale = "fr";
		fr.value = "Bureau";
		new I18nCollection("TestProfile", "desk", fr).write(FR, null);
		// Identity types are R for a role, U for a user and G for a group. write_access 0 or 1 is
		// read back as false or true.
		insert("insert into cfconfig.resource_access (resource_id, identity, identity_type, write_access, resource_type)"
				+ " values (?, ?, ?, ?, 'testResource')", new Object[][] { { 9001, "Investigator", "R", "0" },
						{ 9001, "ivan", "U", "1" }, { 9001, "tina", "U", "1" }, { 9001, "CFTeamAdmin", "G", "0" },
						{ 9002, "Supervisor", "R", "1" } });
	}

	/**
	 * One connection and one prepared statement serve every row. Parameters are bound by 1-based
	 * position, and each row is executed on its own.
	 */
	private static void insert(String sql, Object[][] rows) throws Exception {
		try (Connection conn = ((DataSource) new InitialContext().lookup("jdbc/cfdb")).getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++)
					stmt.setObject(i + 1, row[i]);
				stmt.executeUpdate();
			}
		}
	}

	private static UserAttribute query(int custom, String name, String pane) {
		UserAttribute q = new UserAttribute();
		q.custom = custom;
		q.name = name;
		q.displayPane = pane;
		return q;
	}

	/**
	 * Ends every name with a semicolon, so testDesk and testShoeSize give testDesk;testShoeSize;.
	 */
	private static String names(List<IData> attributes) {
		return attributes.stream().map(a -> ((UserAttribute) a).name + ";").collect(Collectors.joining());
	}

	@Test
	public void readsAttributesWithTheirLabels() throws Exception {
		String all = names(DS.get(FR, null));
		assertTrue(all, all.startsWith("CURRENTROLE;") && all.contains(";testDesk;testShoeSize;"));
		assertTrue(names(DS.get(FR, null, query(1, null, null))).contains("testShoeSize;"));
		// custom 0 together with a pane still returns the custom row 902.
		assertEquals("testDesk;testShoeSize;", names(DS.get(FR, null, query(0, null, "testpane"))));
		UserAttribute desk = (UserAttribute) DS.get(FR, null, query(0, "testDesk", null)).get(0);
		assertEquals("Bureau", desk.label.i18nLabel);
		assertEquals("Shoe size", ((UserAttribute) DS.get(FR, null, 902)).label.i18nLabel);
		assertEquals("Preferred language", DS.get(EN, null, "preferredLanguage").label.i18nLabel); // seeded

		// The misses differ: an unknown pid throws NotFoundException, a query with nothing set
		// throws BadRequestException, and an unknown name gives null.
		assertThrows(NotFoundException.class, () -> DS.get(FR, null, 999));
		assertThrows(BadRequestException.class, () -> DS.get(FR, null, new UserAttribute()));
		assertNull(DS.get(FR, null, "noSuchAttribute"));
	}

	@Test
	public void storesValuesAndTheCurrentRolePerUser() {
		String uid = "ua-test-user";
		// A value never set reads as an empty string, not null; values are set by attribute name
		// but read by pid.
		assertEquals("", DS.getAttributeValPerUser(uid, 902));
		assertTrue(DS.setAttributeValPerUser("44", uid, "testShoeSize"));
		assertTrue(DS.setAttributeValPerUser("45", uid, "testShoeSize")); // replaces the value
		assertEquals("45", DS.getAttributeValPerUser(uid, 902));
		// An unknown attribute name gives null rather than false.
		assertNull(DS.setAttributeValPerUser("x", uid, "noSuchAttribute"));

		assertEquals("", DS.getCurrentUserRole(uid));
		assertTrue(DS.setCurrentUserRole(uid, "Supervisor"));
		assertTrue(DS.setCurrentUserRole(uid, "Investigator"));
		assertEquals("Investigator", DS.getCurrentUserRole(uid));
	}

	@Test
	public void accessRowsAndChecksDecideFromCurrentRoleAndUserRows() throws Exception {
		// Both the id and the type must be set; an empty query is refused with
		// BadRequestException.
		AuthorizationQuery query = new AuthorizationQuery();
		query.setResourceId(9001);
		query.setResourceType("testResource");
		String rows = AuthorizationDataService.singleton().get(EN, IVAN, query).stream().map(d -> (Authorization) d)
				.map(a -> a.identityType + ":" + a.identity + ":" + a.writeAccess + ";").collect(Collectors.joining());
		// ivan gets his current role's row, his own user row and the group row, expected in insert
		// order.
		assertEquals("R:Investigator:false;U:ivan:true;G:CFTeamAdmin:false;", rows); // not tina's row
		assertThrows(BadRequestException.class, () -> AuthorizationDataService.singleton().get(EN, IVAN, new AuthorizationQuery()));

		SecurityUtils.checkAuth(EN, IVAN, "testResource", 9001); // role Investigator
		SecurityUtils.checkWriteAccess(EN, IVAN, "testResource", 9001); // own user row with write access
		SecurityUtils.checkWriteAccess(EN, SAM, "testResource", 9002); // role Supervisor with write access
		assertThrows(ForbiddenException.class, () -> SecurityUtils.checkAuth(EN, TINA, "testResource", 9001)); // user row only
		assertThrows(ForbiddenException.class, () -> SecurityUtils.checkAuth(EN, IVAN, "testResource", 9002)); // other role
		assertThrows(ForbiddenException.class, () -> SecurityUtils.checkAuth(EN, IVAN, "testResource", 9003)); // no rows
		// sam's current role Supervisor has no row on 9001, and sam has no user row there.
		assertThrows(ForbiddenException.class, () -> SecurityUtils.checkWriteAccess(EN, SAM, "testResource", 9001));
	}
}
