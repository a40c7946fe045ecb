package com.melletra.sqdr.mgr.server;

import com.melletra.sqdr.mgr.client.AgentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;

/**
 * A manager home of its own for each test, whose registry lives in a schema of its own in the
 * control center database; a session signed in as the control center's user.
 */
public abstract class ServerTestBase {

	static final String URL = System.getProperty("sqdr.test.url", "jdbc:postgresql://localhost:5432/sqdrcc");
	static final String USER = System.getProperty("sqdr.test.user", "sqdr");
	static final String PASSWORD = System.getProperty("sqdr.test.password", "sqdr");

	protected File home;
	protected String schema;
	protected ManagementServiceImpl service;
	protected String sid;
	private Process launchAgent;

	@Before
	public void setUpHome() throws Exception {
		// The "t" plus 12 hex characters of a random UUID, e.g. t1a2b3c4d5e6f, is the base for
		// every schema and database a test makes. This keeps runs on a shared database apart.
		schema = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		home = Files.createTempDirectory("sqdrhome").toFile();
		Properties p = new Properties();
		p.setProperty("controlDbDriver", "org.postgresql.Driver");
		p.setProperty("controlDbUrl", URL);
		p.setProperty("controlDbSchema", schema);
		p.setProperty("userId", USER);
		p.setProperty("password", PASSWORD);
		try (OutputStream out = new FileOutputStream(new File(home, "sqagent.properties"))) {
			p.store(out, null);
		}
		// sqagent.properties is written first, so the service created on this home finds its
		// control database settings.
		service = new ManagementServiceImpl(home);
		sid = service.login(USER, PASSWORD).getSessionId();
	}

	@After
	public void tearDownHome() throws Exception {
		// The launcher is killed and waited for first, so it no longer holds connections when its
		// schemas and databases are dropped.
		if (launchAgent != null)
			launchAgent.destroyForcibly().waitFor();
		// These are all the schema suffixes the tests use. IF EXISTS makes the unused ones
		// harmless, and CASCADE takes their tables too.
		for (String s : new String[] { "", "a", "asrc", "b", "l", "r" })
			sql(URL, "DROP SCHEMA IF EXISTS " + schema + s + " CASCADE");
		// Pooled connections are closed before the databases go. WITH (FORCE) ends any session
		// still attached.
		com.melletra.util.jdbc.SimplePool.cleanPoolNow();
		for (String db : new String[] { "", "x", "my" })
			sql(URL, "DROP DATABASE IF EXISTS " + ControlCenter.CONTROL_DB_PREFIX + schema + db + " WITH (FORCE)");
		ControlCenter.deleteTree(home);
	}

	static void sql(String url, String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(url, USER, PASSWORD); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/**
	 * Registers a remote PostgreSQL agent on the control center database whose control tables
	 * (stubs/agent-control.sql) sit in a schema of their own.
	 */
	protected AgentInfo remoteAgent(String agentSchema) throws Exception {
		// The database, host and port come from URL parts 3, 1 and 2.
		service.registerRemoteAgent(-9, sid, ControlCenter.urlPart(URL, 3), ControlCenter.urlPart(URL, 1),
				ControlCenter.urlPart(URL, 2), agentSchema, USER, PASSWORD, false);
		String ddl = new String(Files.readAllBytes(new File("stubs/agent-control.sql").toPath()), "UTF-8");
		// Comment lines are removed before splitting, so a ';' in a comment cannot cut a
		// statement. No statement may contain ';' of its own.
		for (String s : ddl.replaceAll("(?m)^--.*$", "").split(";")) {
			s = s.trim().replace("${schema}", agentSchema);
			if (s.length() > 0)
				sql(URL, s);
		}
		AgentInfo[] agents = service.getAgents(sid);
		// The agent just registered is taken to be the last one listed.
		return agents[agents.length - 1];
	}

	/**
	 * Adds a local PostgreSQL agent (control schema schema + "l") whose new control database
	 * sqdr_schema is created on the control center's server.
	 */
	protected AgentInfo localAgent(String... properties) throws Exception {
		service.addLocalAgent(9, sid, schema, ControlCenter.urlPart(URL, 1), ControlCenter.urlPart(URL, 2), schema + "l", USER, PASSWORD,
				3, USER, PASSWORD, ControlCenter.urlPart(URL, 2), properties);
		AgentInfo[] agents = service.getAgents(sid);
		return agents[agents.length - 1];
	}

	/**
	 * A remote agent whose control tables hold src/test/resources/seed.sql.
	 */
	protected AgentInfo seededAgent() throws Exception {
		AgentInfo agent = remoteAgent(schema + "a");
		String data = new String(ServerTestBase.class.getResourceAsStream("/seed.sql").readAllBytes(), "UTF-8");
		for (String s : data.replaceAll("(?m)^--.*$", "").split(";")) {
			if (s.trim().length() > 0)
				sql(URL, s.trim().replace("${schema}", schema + "a"));
		}
		return agent;
	}

	/**
	 * Starts the Launch Agent stand-in on this test's manager home.
	 */
	protected void startLaunchAgent() throws Exception {
		// The child gets this JVM's class path so it finds the JDBC driver. Its output and errors
		// go to launcher.out in the home.
		launchAgent = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "stubs/LaunchAgent.java",
				home.getPath()).redirectErrorStream(true).redirectOutput(new File(home, "launcher.out")).start();
	}

	/**
	 * Waits until the agent's registry state is the given one.
	 */
	protected AgentInfo awaitState(String id, int state) throws Exception {
		// Polls every 100 ms for up to 300 rounds, about 30 seconds, before failing.
		for (int i = 0; i < 300; i++) {
			for (AgentInfo a : service.getAgents(sid)) {
				if (a.getId().equals(id) && a.getState() == state)
					return a;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("agent " + id + " never reached state " + state);
	}
}
