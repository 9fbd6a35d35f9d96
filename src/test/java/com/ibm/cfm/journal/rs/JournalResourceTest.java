/*
 * Drives the journal REST endpoints through the embedded server's HTTP client: an entry is
 * created, read by name and deleted as user ivan, and bad input and unauthenticated calls are
 * checked by status code. The last test skips HTTP: it wraps a direct data-service create in a JTA
 * transaction, rolls it back, and expects the entry to be absent.
 */
package com.ibm.cfm.journal.rs;

import static com.ibm.cfm.test.WebAppServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.transaction.UserTransaction;

import org.junit.Test;

import com.atomikos.icatch.jta.UserTransactionImp;
import com.ibm.cfm.journal.JournalDataService;
import com.ibm.cfm.journal.JournalEntry;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.test.WebAppServer;
import com.ibm.cfm.test.WebAppServer.Reply;
import com.ibm.icu.util.ULocale;

/**
 * The journal API through HTTP, as the web app joins it.
 */
public class JournalResourceTest
{
	@Test
	public void storesReadsAndDeletesAnEntry() throws Exception
	{
		// The name j1 becomes the path segment for the later GET and DELETE.
		Reply created = call("POST", "/rest/entries", "ivan", "{\"name\":\"j1\",\"id\":\"case-7\",\"uid\":\"ivan\"}");
		assertEquals(created.body(), 200, created.status);
		// The server stamps a numeric lastUpdateDate on the stored entry.
		assertTrue(created.body(), created.body().matches(".*\"lastUpdateDate\":\\d+.*"));

		Reply read = call("GET", "/rest/entries/j1", "ivan", null);
		assertEquals(200, read.status);
		assertTrue(read.body(), read.body().contains("\"id\":\"case-7\"") && read.body().contains("\"uid\":\"ivan\""));

		assertEquals(204, call("DELETE", "/rest/entries/j1", "ivan", null).status);
		assertEquals(404, call("GET", "/rest/entries/j1", "ivan", null).status);
	}

	@Test
	public void refusesBadInputAndAnonymousCallers() throws Exception
	{
		// A blank name and a body that is not JSON are refused with 400 before anything is stored.
		assertEquals(400, call("POST", "/rest/entries", "ivan", "{\"name\":\" \",\"id\":\"x\",\"uid\":\"y\"}").status);
		assertEquals(400, call("POST", "/rest/entries", "ivan", "{not json").status);
		// an entry without id fails in the data layer and is not stored
		assertEquals(500, call("POST", "/rest/entries", "ivan", "{\"name\":\"j2\",\"uid\":\"y\"}").status);
		assertEquals(404, call("GET", "/rest/entries/j2", "ivan", null).status);
		// A null user sends no Authorization header, so the call gets 401.
		assertEquals(401, call("GET", "/rest/entries/j1", null, null).status);
	}

	@Test(expected = NotFoundException.class)
	public void rollbackUndoesTheJdbcWorkOfTheTransaction() throws Exception
	{
		// Starts the server so the data service finds its database through JNDI.
		WebAppServer.url();
		JournalEntry entry = new JournalEntry();
		entry.name = "j3";
		entry.id = "case-8";
		entry.uid = "ivan";
		// The data service's JDBC work joins this transaction, so the rollback also undoes the
		// insert.
		UserTransaction ut = new UserTransactionImp();
		ut.begin();
		JournalDataService.singleton().create(ULocale.ENGLISH, null, entry);
		ut.rollback();
		// Throws the expected NotFoundException, because the rollback removed the row.
		JournalDataService.singleton().get(ULocale.ENGLISH, null, "j3");
	}
}
