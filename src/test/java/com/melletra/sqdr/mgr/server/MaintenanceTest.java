/*
 * Checks metadata export and the search for and removal of unused control databases and schemas,
 * using the inherited service, session and database connection. The second test creates a database
 * and a schema that are expected to be unused and confirms that in-use names are refused. It then
 * drops both unused items and waits for the count of reported unused schemas to reach zero.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melletra.sqdr.mgr.client.AgentInfo;

import java.util.Arrays;

import org.junit.Test;

public class MaintenanceTest extends ServerTestBase {

	@Test
	public void exportMetadataFillsTheExportTable() throws Exception {
		AgentInfo agent = seededAgent();
		service.exportMetadata(agent, sid);
		String[][] rows = service.runQuery(null, true, sid, "org.postgresql.Driver", URL, USER, PASSWORD,
				"select kind, count(*) from " + schema + "a.sq_mdexport group by kind order by kind");
		// Rows are grouped and ordered by kind, so the second kind has 25 rows and the third,
		// SUBSCRIPTION, has 27.
		assertEquals("25", rows[1][1]);
		assertEquals("SUBSCRIPTION", rows[2][0]);
		assertEquals("27", rows[2][1]);
	}

	@Test
	public void unusedControlDatabasesAndSchemasAreFoundAndDropped() throws Exception {
		// used is the prefix plus this test's schema, a name the test expects to be in use after
		// localAgent; unused appends x and is created by hand.
		String used = ControlCenter.CONTROL_DB_PREFIX + schema, unused = used + "x";
		String local = ControlCenter.localUrlOf(URL, null, used);
		localAgent();
		sql(URL, "CREATE DATABASE " + unused);
		sql(local, "CREATE SCHEMA " + schema + "l", "CREATE TABLE " + schema + "l.sq_workers (workerid VARCHAR(64))",
				"CREATE SCHEMA old", "CREATE TABLE old.sq_workers (workerid VARCHAR(64))");
		assertTrue(Arrays.asList(service.getUnusedControlDatabases(sid)).contains(unused));
		assertFalse(Arrays.asList(service.getUnusedControlDatabases(sid)).contains(used));
		String[][] schemas = service.getUnusedControlSchemas(sid, used);
		assertEquals(1, schemas.length);
		// Of the two schemas made by hand, only old is listed, as a row holding the database name
		// and then the schema name.
		assertEquals(Arrays.asList(used, "old"), Arrays.asList(schemas[0]));
		// The refusals cover both forms the call takes: a bare database name, and database;schema.
		for (String refused : new String[] { used, used + ";" + schema + "l" }) {
			try {
				service.deleteUnusedControlDatabase(sid, refused);
				fail(refused + " was dropped while in use");
			}
			catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("used") || e.getMessage().contains("not an unused"));
			}
		}
		service.getUnusedControlSchemas(sid, null); // the scan connects to every control database
		assertTrue(service.deleteUnusedControlDatabase(sid, unused).contains("dropped"));
		assertFalse(Arrays.asList(service.getExistingControlDatabases(sid)).contains(unused));
		service.deleteUnusedControlDatabase(sid, used + ";old");
		startLaunchAgent();
		// Polls up to 300 times at 100 ms, about 30 seconds in all, until no unused schema is
		// reported.
		for (int i = 0; i < 300 && service.getUnusedControlSchemas(sid, used).length > 0; i++)
			Thread.sleep(100);
		assertEquals(0, service.getUnusedControlSchemas(sid, used).length);
	}
}
