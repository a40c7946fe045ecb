/*
 * Exercises publication listing, deletion, metadata export, privileged sign-in, candidate table
 * lookup and import-file parsing through the service. Most tests start from seededAgent, and the
 * counts and names below assume its publications. The MySQL test instead creates its own database
 * and a type 8 agent for it, and drops the database afterwards. Files the service produces are
 * read back from the downloads folder under home.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gwt.view.client.Range;
import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.Publication;
import com.melletra.sqdr.mgr.client.Table;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PublicationTest extends ServerTestBase {

	@Test
	public void listFiltersByStateSortsAndPages() throws Exception {
		AgentInfo agent = seededAgent();
		// State filter 4 leaves five rows. Ordered by column 2 descending, P23 with count 5 comes
		// first, and its state text is Failed.
		Publication[] failed = service.getPublications(agent, sid, new Range(0, 20), "", "", " ORDER BY 2 DESC", 4);
		assertEquals(5, failed.length);
		assertEquals(5, failed[0].getCount());
		assertEquals("P23", failed[0].getName());
		assertEquals("Failed", failed[0].getStateText());
		// The page at offset 20 holds only five rows, so the AP filter matches 25 in all, and P21
		// opens that page.
		Publication[] last = service.getPublications(agent, sid, new Range(20, 20), "AP", "", " ORDER BY 1 ASC,2 ASC", 0);
		assertEquals(5, last.length);
		assertEquals("P21", last[0].getName());
	}

	@Test
	public void deleteAndMetadata() throws Exception {
		AgentInfo agent = seededAgent();
		Publication[] rows = service.getPublications(agent, sid, new Range(0, 2), "", "", null, 0);
		// The same row twice plus a null deletes one publication, so duplicates and nulls do not
		// add to the count.
		assertEquals(1, service.deletePublication(agent, sid, new Publication[] { rows[0], rows[0], null }, "", "", 0));
		// With no array, the P1 name filter picks what to delete: ten publications here.
		assertEquals(10, service.deletePublication(agent, sid, null, "", "P1", 0));
		assertEquals(14, service.getPublications(agent, sid, new Range(0, 1), "", "", null, 0)[0].getCount());
		String name = service.getPublicationMetadata(agent, sid, new Publication[] { rows[1] }, -1L, "", "", 0);
		String text = new String(Files.readAllBytes(new File(new File(home, "downloads"), name).toPath()), "UTF-8");
		// The metadata lines are tab-separated, with the schema APP before the publication name.
		assertTrue(text, text.contains("APP\tP02"));
	}

	@Test
	public void powerUserCandidatesAndAdd() throws Exception {
		AgentInfo agent = seededAgent();
		try {
			// Before any loginPowerUser call for this agent and session, the check is refused with
			// a message about a privileged user.
			service.validatePowerUser(agent, sid);
			fail("no privileged user was signed in");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("privileged"));
		}
		try {
			service.loginPowerUser(agent, sid, USER, "wrong");
			fail("a wrong password signed in");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("password"));
		}
		service.loginPowerUser(agent, sid, USER, PASSWORD);
		service.validatePowerUser(agent, sid);
		// The schema filter is passed in upper case, while the table comes back as orders in lower
		// case.
		String src = (schema + "asrc").toUpperCase();
		Table[] tables = service.getPublicationCandidates(agent, sid, null, src, "ORD", "");
		assertEquals(1, tables.length);
		assertEquals("orders", tables[0].getName());
		// Adding the same table twice in one call, and then once more, each return null. The state
		// 3 listing afterwards shows a single publication.
		assertNull(service.addPublication(agent, sid, new Table[] { tables[0], tables[0] }, true, 0));
		assertNull(service.addPublication(agent, sid, tables, false, 0));
		assertEquals(1, service.getPublications(agent, sid, new Range(0, 20), src, "", null, 3).length);
		// With a last argument of 1, the call returns the name of a script file in downloads
		// instead of null, and the script holds 'orders', 3.
		String script = service.addPublication(agent, sid, tables, false, 1);
		String text = new String(Files.readAllBytes(new File(new File(home, "downloads"), script).toPath()), "UTF-8");
		assertTrue(text, text.contains("'orders', 3"));
	}

	@Test
	public void mySqlCandidatesComeFromTheDatabaseNamedAsSchema() throws Exception {
		String my = schema + "my", mysql = "jdbc:mariadb://" + WizardTest.MYSQL_HOST + ":3306/";
		sql(mysql, "CREATE DATABASE " + my, "CREATE TABLE " + my + ".t_alpha (id INT)", "CREATE TABLE " + my + ".t_beta (id INT)");
		try {
			// Type 8 is the code that Sources.forType sends to the MariaDB builder.
			service.addLocalAgent(8, sid, my, WizardTest.MYSQL_HOST, "3306", my, USER, PASSWORD, 3, USER, PASSWORD,
					ControlCenter.urlPart(URL, 2), new String[0]);
			AgentInfo[] agents = service.getAgents(sid);
			AgentInfo agent = agents[agents.length - 1];
			// The upper-cased name still finds both lower-case tables in the database of that
			// name.
			Table[] tables = service.getPublicationCandidates(agent, sid, null, my.toUpperCase(), "%", "");
			assertEquals(2, tables.length);
			assertEquals("t_alpha", tables[0].getName());
			assertEquals(0, service.getPublicationCandidates(agent, sid, null, "NOPE", "%", "").length);
			// An empty schema filter may match in other databases too; only the pair from this
			// test's database is required.
			tables = service.getPublicationCandidates(agent, sid, null, "", "t_alpha", "");
			assertTrue(Arrays.stream(tables).anyMatch(t -> my.equals(t.getSchema()) && "t_alpha".equals(t.getName())));
		}
		finally {
			// Drops the database even when an assertion fails, so a rerun can create it again.
			sql(mysql, "DROP DATABASE " + my);
		}
	}

	@Test
	public void importFileFeedsTheNextAdd() throws Exception {
		AgentInfo agent = seededAgent();
		// The # line and the blank line are skipped, leaving two tables; a journal written with
		// (B) comes back as (*BOTH).
		Table[] tables = FileUploadServlet.parse(new BufferedReader(new StringReader("# tables\nAPP.NEW1\n\nAPP.NEW2 LIB/JRN(B)\n")));
		assertEquals(2, tables.length);
		assertEquals("LIB/JRN(*BOTH)", tables[1].getJournal());
		try {
			FileUploadServlet.parse(new BufferedReader(new StringReader("NODOT\n")));
			fail("a line without a schema was taken");
		}
		catch (java.io.IOException e) {
			assertTrue(e.getMessage().contains("NODOT"));
		}
		try {
			// A null table array asks for the uploaded import file; with no upload in this
			// session, the add is refused.
			service.addPublication(agent, sid, null, false, 0);
			fail("an add without an upload");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("No import file"));
		}
	}
}
