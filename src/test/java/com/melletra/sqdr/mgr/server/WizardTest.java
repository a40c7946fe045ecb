/*
 * Exercises the install wizard's calls: PostgreSQL connection checks, whose result code depends on
 * what the target schema already holds, MySQL checks with local and remote agents, and a local
 * agent added onto an existing control database. The MySQL test needs a server at MYSQL_HOST on
 * port 3306 that accepts the same user and password.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melletra.sqdr.mgr.client.AgentInfo;

import java.util.Arrays;

import org.junit.Test;

public class WizardTest extends ServerTestBase {

	static final String MYSQL_HOST = System.getProperty("sqdr.test.mysql.host", "localhost");

	@Test
	public void postgresInstallStates() throws Exception {
		String db = ControlCenter.urlPart(URL, 3), host = ControlCenter.urlPart(URL, 1), port = ControlCenter.urlPart(URL, 2);
		try {
			// The driver's authentication failure message reaches the caller as an
			// IllegalArgumentException.
			service.verifyPostgresConnectionInfo(db, host, port, schema + "a", USER, "wrong", false);
			fail("a wrong password was accepted");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
		}
		// The codes follow the schema's state: 100 while the schema does not exist, 103 once it
		// holds other tables, and 102 once it holds sq_workers.
		assertEquals(100, service.verifyPostgresConnectionInfo(db, host, port, schema + "a", USER, PASSWORD, false));
		sql(URL, "CREATE SCHEMA " + schema + "a", "CREATE TABLE " + schema + "a.other (id INTEGER)");
		assertEquals(103, service.verifyPostgresConnectionInfo(db, host, port, schema + "a", USER, PASSWORD, false));
		sql(URL, "CREATE TABLE " + schema + "a.sq_workers (workerid VARCHAR(64))");
		assertEquals(102, service.verifyPostgresConnectionInfo(db, host, port, schema + "a", USER, PASSWORD, false));
	}

	@Test
	public void mySqlVerifyAddAndRegister() throws Exception {
		// The name is upper-cased here, yet the control database name checked below is the
		// lower-cased prefix + schema + "my".
		String my = schema.toUpperCase() + "MY";
		assertEquals(100, service.verifyMySQLConnectionInfo(MYSQL_HOST, "3306", my, USER, PASSWORD, false));
		service.addLocalAgent(8, sid, my, MYSQL_HOST, "3306", my, USER, PASSWORD, 3, USER, PASSWORD, ControlCenter.urlPart(URL, 2),
				new String[0]);
		// A remote registration with type -8 on the same MySQL database comes after the local
		// agent.
		service.registerRemoteAgent(-8, sid, my, MYSQL_HOST, "3306", my, USER, PASSWORD, false);
		AgentInfo[] agents = service.getAgents(sid);
		// Index 0 is the control center, so index 1 is the local agent, which uses the MariaDB
		// driver.
		assertEquals(8, agents[1].getType());
		assertEquals("org.mariadb.jdbc.Driver", agents[1].getDriver());
		assertEquals((ControlCenter.CONTROL_DB_PREFIX + schema + "my").toLowerCase(), agents[1].getControldb());
		assertEquals(-8, agents[2].getType());
		// For the remote agent, the JDBC URL and the agent's JDBC URL are the same.
		assertEquals(agents[2].getJdbcurl(), agents[2].getAgentjdbcurl());
		try {
			service.verifyMySQLConnectionInfo(MYSQL_HOST, "3306", "SQDR", USER, "wrong", false);
			fail("a wrong password was accepted");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Access denied"));
		}
	}

	@Test
	public void localAgentSharesAnExistingControlDatabase() throws Exception {
		String db = ControlCenter.CONTROL_DB_PREFIX + schema;
		// Properties are passed as name and value pairs; useSSL true turns into
		// ?ssl=true&sslmode=require at the end of the JDBC URL, as checked below.
		localAgent("logLevel", "INFO", "useSSL", "true");
		assertTrue(Arrays.asList(service.getExistingControlDatabases(sid)).contains(db));
		// The controlDB property names the first agent's database, so the second agent shares that
		// database and its agent URL, and the shared database reports two agents.
		service.addLocalAgent(9, sid, schema, ControlCenter.urlPart(URL, 1), ControlCenter.urlPart(URL, 2), schema + "b", USER,
				PASSWORD, 3, "", "", "50000", new String[] { "controlDB", db });
		AgentInfo[] agents = service.getAgents(sid);
		assertEquals(3, agents.length);
		assertTrue(agents[1].getJdbcurl(), agents[1].getJdbcurl().endsWith("?ssl=true&sslmode=require"));
		assertEquals(db, agents[2].getControldb());
		assertEquals(agents[1].getAgentjdbcurl(), agents[2].getAgentjdbcurl());
		// The user passed here is empty, yet the agent user still reads USER.
		assertEquals(USER, agents[2].getAgentuser());
		assertEquals(2, agents[2].getAgents());
	}
}
