/*
 * Calls the users, groups, roles and teams REST endpoints through WebAppServer.call with a method,
 * a path and query, the acting uid and a JSON body or null, then checks status codes and fragments
 * of the JSON replies. The tests share sam's stored profile.
 * updatesOwnProfileAndSwitchesCurrentRole ends by switching sam back to Supervisor, and both its
 * first assertion and the last one of updateTakesOnlyOwnUidAndOwnRoles expect that role whatever
 * order JUnit picks.
 */
package com.ibm.cfm.user.rs;

import static com.ibm.cfm.test.WebAppServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.cfm.test.WebAppServer.Reply;

/**
 * The users, groups, roles and teams API through HTTP, against the registry stand-in over the users
 * file (ivan: Investigator; sam: Supervisor and, by the seeded role groups, Investigator; admin).
 */
public class UserResourcesTest
{
	/**
	 * Fails unless the status is 200, with the reply body as the failure message so the server's
	 * error shows, and returns the reply so a call can be wrapped and read in one expression.
	 */
	private static Reply ok(Reply reply)
	{
		assertEquals(reply.body(), 200, reply.status);
		return reply;
	}

	@Test
	public void listsUsersByUidAndByTeam() throws Exception
	{
		// The uid parameter repeats, and the unknown uid nobody is dropped from the array rather
		// than failing the call. Called by admin, the reply carries roles, so tina's Triage
		// Analyst shows after ivan's entry.
		String byUid = ok(call("GET", "/rest/users?uid=ivan&uid=tina&uid=nobody", "admin", null)).body();
		assertTrue(byUid, byUid.startsWith("[{\"uid\":\"ivan\"") && byUid.contains("\"roles\":[\"Triage Analyst\"]"));
		assertFalse(byUid, byUid.contains("nobody"));
		// When ivan asks about someone else, the team query gives only uid, teams and commonName,
		// with no roles.
		assertEquals("[{\"uid\":\"tina\",\"teams\":[\"CFTeamTriage\"],\"commonName\":\"tina\"}]",
				ok(call("GET", "/rest/users?team=CFTeamTriage", "ivan", null)).body());
	}

	@Test
	public void readsOneUser() throws Exception
	{
		String ivan = ok(call("GET", "/rest/users/ivan", "ivan", null)).body();
		assertTrue(ivan, ivan.contains("\"currentRole\":\"Investigator\"") && ivan.contains("\"teams\":[\"CFTeamInvestigation\"]")
				&& ivan.contains("\"page\":\"cfm.Investigator\""));
	}

	@Test
	public void updatesOwnProfileAndSwitchesCurrentRole() throws Exception
	{
		assertTrue(ok(call("GET", "/rest/users/sam", "sam", null)).body().contains("\"currentRole\":\"Supervisor\""));
		// sam may switch to Investigator because sam holds that role through a seeded role group.
		// The same PUT also stores mobile and lastName.
		ok(call("PUT", "/rest/users/sam", "sam", "{\"uid\":\"sam\",\"currentRole\":\"Investigator\",\"mobile\":\"555-0101\",\"lastName\":\"Stone\"}"));
		String sam = ok(call("GET", "/rest/users/sam", "sam", null)).body();
		assertTrue(sam, sam.contains("\"currentRole\":\"Investigator\"") && sam.contains("\"mobile\":\"555-0101\"")
				&& sam.contains("\"lastName\":\"Stone\""));
		ok(call("PUT", "/rest/users/sam", "sam", "{\"uid\":\"sam\",\"currentRole\":\"Supervisor\"}"));
		sam = ok(call("GET", "/rest/users/sam", "sam", null)).body();
		// a role switch alone keeps the stored attributes
		assertTrue(sam, sam.contains("\"currentRole\":\"Supervisor\"") && sam.contains("\"lastName\":\"Stone\"") && sam.contains("\"commonName\""));
	}

	@Test
	public void newPasswordNeedsTheCurrentOne() throws Exception
	{
		// A newPassword sent without the current password is refused with 500, not 400.
		assertEquals(500, call("PUT", "/rest/users/tina", "tina", "{\"uid\":\"tina\",\"currentRole\":\"Triage Analyst\",\"newPassword\":\"x\"}").status);
		// With the current password given, setting the new one to the same value leaves tina's
		// password as it was.
		ok(call("PUT", "/rest/users/tina", "tina", "{\"uid\":\"tina\",\"currentRole\":\"Triage Analyst\",\"password\":\"tina\",\"newPassword\":\"tina\"}"));
	}

	@Test
	public void listsGroupsRolesAndTeams() throws Exception
	{
		String groups = ok(call("GET", "/rest/groups", "ivan", null)).body();
		assertTrue(groups, groups.contains("{\"name\":\"CFTeamAdmin\"}") && groups.contains("{\"name\":\"CFTriageAnalysts\"}"));
		// The name filter matches a whole group name. An unknown name gives an empty array, not
		// 404.
		assertEquals("[{\"name\":\"CFSupervisors\"}]", ok(call("GET", "/rest/groups?name=CFSupervisors", "ivan", null)).body());
		assertEquals("[]", ok(call("GET", "/rest/groups?name=Other", "ivan", null)).body());
		String roles = ok(call("GET", "/rest/roles", "sam", null)).body();
		assertTrue(roles, roles.contains("{\"name\":\"Investigator\",\"groups\":[\"CFInvestigators\",\"CFSupervisors\"]}"));
		String teams = ok(call("GET", "/rest/teams", "sam", null)).body();
		assertTrue(teams, teams.contains("{\"name\":\"CFTeamTriage\"}") && teams.contains("{\"name\":\"CFTeamAdmin\"}"));
	}

	@Test
	public void onlyAdminsAndTheUserSeeDetails() throws Exception
	{
		assertEquals(403, call("GET", "/rest/users/tina", "ivan", null).status);
		assertTrue(ok(call("GET", "/rest/users/tina", "admin", null)).body().contains("\"currentRole\":\"Triage Analyst\""));
		assertEquals(404, call("GET", "/rest/users/nobody", "admin", null).status);
		// details are forced off unless the caller is an admin or asks for themselves alone
		assertFalse(ok(call("GET", "/rest/users?uid=tina&details=true", "ivan", null)).body().contains("roles"));
		// Naming one's own uid together with another still counts as asking for more than oneself,
		// so details stay off.
		assertFalse(ok(call("GET", "/rest/users?uid=ivan&uid=tina", "ivan", null)).body().contains("roles"));
		assertTrue(ok(call("GET", "/rest/users?uid=ivan", "ivan", null)).body().contains("\"roles\":[\"Investigator\"]"));
	}

	@Test
	public void updateTakesOnlyOwnUidAndOwnRoles() throws Exception
	{
		// Each of these gives 400: a body uid that differs from the path, a role sam does not
		// hold, and no currentRole at all.
		assertEquals(400, call("PUT", "/rest/users/sam", "sam", "{\"uid\":\"tina\",\"currentRole\":\"Supervisor\"}").status);
		assertEquals(400, call("PUT", "/rest/users/sam", "sam", "{\"uid\":\"sam\",\"currentRole\":\"Administrator\"}").status);
		assertEquals(400, call("PUT", "/rest/users/sam", "sam", "{\"uid\":\"sam\"}").status);
		// admins are not exempt: nobody updates another user
		assertEquals(403, call("PUT", "/rest/users/tina", "admin", "{\"uid\":\"tina\",\"currentRole\":\"Triage Analyst\"}").status);
		// None of the refused updates changed sam's stored role.
		assertTrue(ok(call("GET", "/rest/users/sam", "sam", null)).body().contains("\"currentRole\":\"Supervisor\""));
	}
}
