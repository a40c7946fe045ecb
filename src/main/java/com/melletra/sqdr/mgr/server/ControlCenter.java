/*
 * Keeps the manager's side of a control center: it reads the home's properties file on each call,
 * opens pooled JDBC connections to the control database, and keeps the agent registry and task
 * queue there. Most database work goes through withControl, which runs the bundled table script
 * once per instance before the given work, and through with, which borrows a pooled connection and
 * always hands it back. Registry rows become Agent objects, which are turned into password-free
 * AgentInfo for the client. The control center itself is built as agent "0" from the properties
 * and is never stored. Tasks are only inserted here as queued rows, and getTaskHistory reports how
 * their status moves on.
 */
package com.melletra.sqdr.mgr.server;

import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.Status;
import com.melletra.util.jdbc.SimpleConnectionWrapper;
import com.melletra.util.jdbc.SimplePool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The control center: the manager home with its sqagent.properties, and the control center
 * database holding the agent registry (sq_agents) and the task table (sq_tasks) that the Launch
 * Agent carries out.
 */
public class ControlCenter {

	/**
	 * Task codes stored in the task column of sq_tasks; TASK_NAMES maps each to the name the
	 * history shows.
	 */
	static final String START = "START";
	static final String STOP = "STOP";
	static final String DISABLE = "DISABLE";
	static final String QUIESCE = "QUIESCE";
	static final String STARTMODE = "STARTMODE";
	static final String DROPSCHEMA = "DROPSCHEMA";
	static final String DUMP = "DUMP";

	/**
	 * Status written into every newly inserted task row; later statuses are read back as they
	 * stand.
	 */
	static final String QUEUED = "Queued";

	/**
	 * Control databases this manager creates on the local control-database server carry this
	 * prefix, which is how they are told from other databases there.
	 */
	static final String CONTROL_DB_PREFIX = "sqdr_";

	/**
	 * Display names for task codes; getTaskHistory shows a code missing from this map as the raw
	 * code.
	 */
	private static final Map<String, String> TASK_NAMES = new HashMap<String, String>();
	static {
		TASK_NAMES.put(START, "Start Agent");
		TASK_NAMES.put(STOP, "Stop Agent");
		TASK_NAMES.put(DISABLE, "Disable Agent");
		TASK_NAMES.put(QUIESCE, "Quiesce Agent");
		TASK_NAMES.put(STARTMODE, "Set Startup Mode");
		TASK_NAMES.put(DROPSCHEMA, "Drop Control Schema");
		TASK_NAMES.put(DUMP, "Process Dump");
	}

	private static final Pattern PG_URL = Pattern.compile("jdbc:postgresql://([^/:]+)(?::(\\d+))?/([^?]*)(\\?.*)?");

	/**
	 * One registry row with the connection data the server uses for the agent; passwords never
	 * travel to the client.
	 */
	static class Agent {
		/**
		 * A random UUID for registered agents, "0" for the control center built by launchAgent.
		 */
		String id;
		/**
		 * Null for a top-level agent; getAgents counts children by it and deleteAgent removes
		 * children through it.
		 */
		String parent;
		String name;
		/**
		 * The code treats 0 as the control center, negative as a remote agent and positive as a
		 * local agent with its own folder.
		 */
		short type;
		/**
		 * Stored and shown as is; addAgent starts agents at 2 and launchAgent always reports 1.
		 */
		short state;
		String host;
		String database;
		String srcSchema;
		String srcUser;
		String srcPassword;
		String srcDriver;
		String srcUrl;
		/**
		 * For a remote agent the source database name, for a local one a database on the
		 * control-database server.
		 */
		String controlDb;
		String agentSchema;
		String agentUser;
		String agentPassword;
		String agentDriver;
		String agentUrl;
		/**
		 * Null for remote agents; folder() then falls back to a folder under the home named after
		 * the agent.
		 */
		String directory;
		String startMode;
	}

	private final File home;

	/**
	 * Set once the table script has run for this instance; a new instance runs the script again on
	 * its first use.
	 */
	private boolean created;

	public ControlCenter(File home) {
		this.home = home;
	}

	File getHome() {
		return home;
	}

	/**
	 * Re-read on every call, so edits to the file apply at once; a missing file gives empty
	 * properties.
	 */
	Properties properties() {
		return load(new File(home, ManagementServiceImpl.PROPERTIES));
	}

	String getDriver() {
		return properties().getProperty("controlDbDriver", "org.postgresql.Driver");
	}

	String getUrl() {
		String url = properties().getProperty("controlDbUrl");
		if (url == null)
			throw new IllegalArgumentException("controlDbUrl is not set in " + new File(home, ManagementServiceImpl.PROPERTIES));
		return url;
	}

	/**
	 * A registry or task table name, qualified with controlDbSchema when one is set.
	 */
	String t(String table) {
		// For example controlDbSchema "ctl" turns "sq_agents" into "ctl.sq_agents"; a blank or
		// missing value leaves the name bare.
		String schema = properties().getProperty("controlDbSchema", "").trim();
		return schema.length() == 0 ? table : schema + "." + table;
	}

	/**
	 * A missing file yields empty properties, not an error; read failures are rethrown through
	 * fail.
	 */
	static Properties load(File file) {
		Properties p = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
			catch (IOException e) {
				throw ManagementServiceImpl.fail(e);
			}
		}
		return p;
	}

	static void store(Properties p, File file) {
		// Creates the folder first so a new agent folder can take its file; an existing file is
		// overwritten whole.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
		catch (IOException e) {
			throw ManagementServiceImpl.fail(e);
		}
	}

	interface Work<T> {
		T run(Connection c) throws Exception;
	}

	/**
	 * Borrows a pooled wrapper and gives it back in finally even when the work throws; every
	 * exception, checked or not, is rethrown through fail. The connection is never closed here,
	 * since the pool keeps it.
	 */
	static <T> T with(String driver, String url, String user, String password, Work<T> work) {
		SimpleConnectionWrapper w = null;
		try {
			w = SimplePool.getConnectionWrapper(driver, url, user, password);
			return work.run(w.getConnection());
		}
		catch (Exception e) {
			throw ManagementServiceImpl.fail(e);
		}
		finally {
			if (w != null)
				SimplePool.returnWrapper(w);
		}
	}

	/**
	 * Runs work on the control center database, with the service credentials of the control
	 * center's properties; the registry tables are created on first use.
	 */
	<T> T withControl(Work<T> work) {
		Properties p = properties();
		// Credentials come from the userId and password properties and may be null when they are
		// unset.
		return with(getDriver(), getUrl(), p.getProperty("userId"), p.getProperty("password"), c -> {
			// Locking on this makes concurrent first calls run the table script only once.
			synchronized (this) {
				if (!created) {
					String schema = p.getProperty("controlDbSchema", "").trim();
					try (Statement st = c.createStatement()) {
						// The schema must exist before the tables qualified with it are created.
						if (schema.length() > 0)
							st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
						String ddl = new String(ControlCenter.class.getResourceAsStream("controlcenter.sql").readAllBytes(),
								StandardCharsets.UTF_8);
						// Whole-line "--" comments are stripped, then the script is split on every
						// semicolon, so one statement cannot contain a semicolon.
						for (String sql : ddl.replaceAll("(?m)^--.*$", "").split(";")) {
							// Every "sq_" gains the schema, so with schema "ctl" "CREATE TABLE
							// sq_tasks" becomes "CREATE TABLE ctl.sq_tasks"; the empty piece after
							// the last semicolon is skipped.
							sql = sql.trim().replace("sq_", t("sq_"));
							if (sql.length() > 0)
								st.execute(sql);
						}
					}
					// Set only after every statement succeeded; if one fails the exception escapes
					// and the next call retries the whole script.
					created = true;
				}
			}
			// The caller's work runs outside the lock, on the same connection.
			return work.run(c);
		});
	}

	//=========> Agent registry

	/**
	 * The control center itself, as the type-0 agent of the list.
	 */
	Agent launchAgent() {
		// Built from the properties on each call; getUrl throws when controlDbUrl is unset.
		Properties p = properties();
		Agent a = new Agent();
		a.id = "0";
		a.name = p.getProperty("name", "Launch Agent");
		a.type = 0;
		a.state = 1;
		// Without sourceDbHost the host comes from the control URL, and is null when that URL does
		// not match PG_URL.
		a.host = p.getProperty("sourceDbHost", urlPart(getUrl(), 1));
		a.controlDb = urlPart(getUrl(), 3);
		// A blank controlDbSchema reports the schema as "SQDR"; a set one is reported untrimmed.
		a.agentSchema = p.getProperty("controlDbSchema", "").trim().length() == 0 ? "SQDR" : p.getProperty("controlDbSchema");
		a.agentDriver = getDriver();
		a.agentUrl = getUrl();
		a.agentUser = p.getProperty("userId");
		a.agentPassword = p.getProperty("password");
		a.directory = home.getAbsolutePath();
		return a;
	}

	static String urlPart(String url, int group) {
		Matcher m = PG_URL.matcher(url);
		// Null when the URL does not match, or when the asked-for optional group is absent.
		return m.matches() ? m.group(group) : null;
	}

	/**
	 * The URL of another database on the server of the control center database.
	 */
	String localUrl(String port, String database) {
		return localUrlOf(getUrl(), port, database);
	}

	static String localUrlOf(String url, String port, String database) {
		Matcher m = PG_URL.matcher(url);
		if (!m.matches())
			throw new IllegalArgumentException("controlDbUrl is not a PostgreSQL URL: " + url);
		String p = port == null || port.trim().length() == 0 ? m.group(2) : port.trim();
		return "jdbc:postgresql://" + m.group(1) + (p == null ? "" : ":" + p) + "/" + database;
	}

	/**
	 * Reads every column by name, passwords included; info() leaves the passwords out.
	 */
	private static Agent row(ResultSet rs) throws SQLException {
		Agent a = new Agent();
		a.id = rs.getString("agentid");
		a.parent = rs.getString("parentid");
		a.name = rs.getString("name");
		a.type = rs.getShort("agenttype");
		a.state = rs.getShort("state");
		a.host = rs.getString("host");
		a.database = rs.getString("dbname");
		a.srcSchema = rs.getString("srcschema");
		a.srcUser = rs.getString("srcuser");
		a.srcPassword = rs.getString("srcpassword");
		a.srcDriver = rs.getString("srcdriver");
		a.srcUrl = rs.getString("srcurl");
		a.controlDb = rs.getString("controldb");
		a.agentSchema = rs.getString("agentschema");
		a.agentUser = rs.getString("agentuser");
		a.agentPassword = rs.getString("agentpassword");
		a.agentDriver = rs.getString("agentdriver");
		a.agentUrl = rs.getString("agenturl");
		a.directory = rs.getString("directory");
		a.startMode = rs.getString("startmode");
		return a;
	}

	List<Agent> registry() {
		return withControl(c -> {
			List<Agent> list = new ArrayList<Agent>();
			// The seq order is the order getAgents lists agents in.
			try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + t("sq_agents") + " ORDER BY seq");
					ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					list.add(row(rs));
			}
			return list;
		});
	}

	Agent getAgent(String id) {
		// The control center has no registry row, so "0" is answered without a query.
		if ("0".equals(id))
			return launchAgent();
		Agent a = withControl(c -> {
			try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + t("sq_agents") + " WHERE agentid = ?")) {
				ps.setString(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? row(rs) : null;
				}
			}
		});
		// An unknown id throws instead of returning null, so callers can use the result directly.
		if (a == null)
			throw new IllegalArgumentException("The agent is no longer registered.");
		return a;
	}

	/**
	 * Copies everything but the two passwords and the start mode.
	 */
	static AgentInfo info(Agent a) {
		AgentInfo info = new AgentInfo();
		info.setId(a.id);
		info.setParent(a.parent);
		info.setName(a.name);
		info.setType(a.type);
		info.setState(a.state);
		info.setHost(a.host);
		info.setDatabase(a.database);
		info.setSchema(a.srcSchema);
		info.setUser(a.srcUser);
		info.setDriver(a.srcDriver);
		info.setJdbcurl(a.srcUrl);
		info.setControldb(a.controlDb);
		info.setAgentschema(a.agentSchema);
		info.setAgentuser(a.agentUser);
		info.setAgentdriver(a.agentDriver);
		info.setAgentjdbcurl(a.agentUrl);
		info.setDirectory(a.directory);
		return info;
	}

	/**
	 * The control center first, then the registry in the order agents were added; agents counts
	 * the top-level agents of the same host and type, children the agents under each.
	 */
	AgentInfo[] getAgents() {
		List<Agent> agents = registry();
		List<AgentInfo> list = new ArrayList<AgentInfo>();
		list.add(info(launchAgent()));
		// The key joins host and type as text, so host "db1" with type 2 gives "db12".
		Map<String, Integer> perHost = new HashMap<String, Integer>();
		Map<String, Integer> children = new HashMap<String, Integer>();
		for (Agent a : agents) {
			if (a.parent == null)
				perHost.merge(a.host + a.type, 1, Integer::sum);
			else
				children.merge(a.parent, 1, Integer::sum);
		}
		for (Agent a : agents) {
			AgentInfo info = info(a);
			// Two top-level agents on db1 with type 2 each show 2; an agent with a parent always
			// shows 1.
			info.setAgents(a.parent == null ? perHost.get(a.host + a.type) : 1);
			// Agents nobody points to as parent get 0.
			info.setChildCount(children.getOrDefault(a.id, 0));
			list.add(info);
		}
		return list.toArray(new AgentInfo[list.size()]);
	}

	/**
	 * The folder of an agent's properties and logs: the manager home for the control center.
	 */
	File agentFolder(AgentInfo agent) {
		// Null or type 0 gives the home; any other agent is looked up again, which throws once it
		// is unregistered.
		return agent == null || agent.getType() == 0 ? home : folder(getAgent(agent.getId()));
	}

	File folder(Agent a) {
		if (a.type == 0)
			return home;
		// Without a stored directory the folder is the home plus the agent name made file-safe.
		return a.directory != null ? new File(a.directory) : new File(home, fileName(a.name));
	}

	/**
	 * An agent name as a file name.
	 */
	static String fileName(String name) {
		// Each other character becomes an underscore, so "sales db(2)" gives "sales_db_2_".
		return name.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	/**
	 * Registers an agent. A remote agent (negative type) keeps its control tables in the given
	 * schema of its source database; a local one in a control database on the local server, either
	 * an existing one (controlDb) or a new one created here with the given user, password and port.
	 */
	void addAgent(int type, String database, String host, String schema, String user, String password, Sources.Source src,
			String controlUser, String controlPassword, String controlPort, String controlDb, String[] properties) {
		Agent a = new Agent();
		a.id = UUID.randomUUID().toString();
		a.type = (short) type;
		a.state = 2;
		a.host = host;
		a.database = database;
		a.srcSchema = schema;
		a.srcUser = user;
		a.srcPassword = password;
		a.srcDriver = src.driver;
		a.srcUrl = src.url;
		a.agentSchema = schema;
		// The base is the trimmed database, or the host when the database is blank, cut at a colon
		// after the first character, so "db1:5432" gives "db1".
		String base = database == null || database.trim().length() == 0 ? host : database.trim();
		if (base.indexOf(':') > 0)
			base = base.substring(0, base.indexOf(':'));
		List<Agent> agents = registry();
		a.name = base;
		// Names compare without case; with "sales" and "sales(2)" taken the new agent becomes
		// "sales(3)".
		for (int n = 2; nameTaken(agents, a.name); n++)
			a.name = base + "(" + n + ")";
		// Uses the final unique name, so two agents never share a folder by name.
		a.directory = type < 0 ? null : new File(home, fileName(a.name)).getAbsolutePath();
		// A remote agent keeps its control tables in its source database, reached with the source
		// driver, URL and credentials.
		if (type < 0) {
			a.controlDb = database;
			a.agentDriver = src.driver;
			a.agentUrl = src.url;
			a.agentUser = user;
			a.agentPassword = password;
		}
		else if (controlDb != null && controlDb.length() > 0) {
			// Reuses the connection data of a local agent already on that control database; with
			// several, the last one in registry order wins.
			Agent other = null;
			for (Agent o : agents) {
				if (controlDb.equals(o.controlDb) && o.type > 0)
					other = o;
			}
			Properties p = properties();
			a.controlDb = controlDb;
			a.agentDriver = "org.postgresql.Driver";
			// With no such agent the URL points at that database on the control server's port,
			// with the control center's credentials.
			a.agentUrl = other != null ? other.agentUrl : localUrl(null, controlDb);
			a.agentUser = other != null ? other.agentUser : p.getProperty("userId");
			a.agentPassword = other != null ? other.agentPassword : p.getProperty("password");
		}
		else {
			// The prefix plus the name, lowercased, other characters turned to underscores:
			// "Sales(2)" gives "sqdr_sales_2_".
			a.controlDb = (CONTROL_DB_PREFIX + a.name).toLowerCase().replaceAll("[^a-z0-9_]", "_");
			a.agentDriver = "org.postgresql.Driver";
			a.agentUrl = localUrl(controlPort, a.controlDb);
			a.agentUser = controlUser;
			a.agentPassword = controlPassword;
			// Checks for and creates the database from the server's "postgres" database, as the
			// given control user.
			String serverUrl = localUrl(controlPort, "postgres");
			with(a.agentDriver, serverUrl, controlUser, controlPassword, c -> {
				try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
					ps.setString(1, a.controlDb);
					try (ResultSet rs = ps.executeQuery()) {
						// An existing database of that name is reused without error.
						if (rs.next())
							return null;
					}
				}
				try (Statement st = c.createStatement()) {
					st.execute("CREATE DATABASE " + a.controlDb);
				}
				return null;
			});
		}
		// Arguments come in key, value pairs; a trailing odd key and pairs with a null are
		// skipped, and the fixed keys set below override the caller's.
		Properties p = new Properties();
		for (int i = 0; properties != null && i + 1 < properties.length; i += 2) {
			if (properties[i] != null && properties[i + 1] != null)
				p.setProperty(properties[i], properties[i + 1]);
		}
		p.setProperty("name", a.name);
		p.setProperty("userId", a.agentUser == null ? "" : a.agentUser);
		p.setProperty("password", a.agentPassword == null ? "" : a.agentPassword);
		p.setProperty("controlDbDriver", a.agentDriver);
		p.setProperty("controlDbUrl", a.agentUrl);
		p.setProperty("controlDbSchema", a.agentSchema);
		p.setProperty("sourceUserId", user == null ? "" : user);
		p.setProperty("sourcePassword", password == null ? "" : password);
		p.setProperty("sourceDbDriver", src.driver);
		p.setProperty("sourceDbUrl", src.url);
		p.setProperty("sourceDbSchema", schema);
		p.setProperty("sourceDbHost", host);
		// Remote agents get no folder, so no properties file is written for them.
		if (a.directory != null)
			store(p, new File(a.directory, ManagementServiceImpl.PROPERTIES));
		withControl(c -> {
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t("sq_agents")
					+ " (agentid, name, agenttype, state, host, dbname, srcschema, srcuser, srcpassword, srcdriver, srcurl,"
					+ " controldb, agentschema, agentuser, agentpassword, agentdriver, agenturl, directory)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				// Slots 3 and 4 hold nulls only to keep positions; setShort fills them with type
				// and state below.
				String[] values = { a.id, a.name, null, null, a.host, a.database, a.srcSchema, a.srcUser, a.srcPassword, a.srcDriver,
						a.srcUrl, a.controlDb, a.agentSchema, a.agentUser, a.agentPassword, a.agentDriver, a.agentUrl, a.directory };
				for (int i = 0; i < values.length; i++)
					ps.setString(i + 1, values[i]);
				ps.setShort(3, a.type);
				ps.setShort(4, a.state);
				ps.executeUpdate();
			}
			return null;
		});
	}

	private static boolean nameTaken(List<Agent> agents, String name) {
		for (Agent a : agents) {
			if (a.name.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * Removes an agent and its dependent agents from the registry; a local agent's folder under
	 * the manager home goes with it, a remote agent (negative type) is only unregistered.
	 */
	int deleteAgent(String id) {
		// Children go first, depth first, and the counts of all deleted rows are summed.
		int count = 0;
		Agent a = null;
		for (Agent o : registry()) {
			if (id.equals(o.parent))
				count += deleteAgent(o.id);
			if (id.equals(o.id))
				a = o;
		}
		// already gone with its parent, when the client lists both
		if (a == null)
			return count;
		// Adds the rows this delete removed, 0 or 1.
		count += withControl(c -> {
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t("sq_agents") + " WHERE agentid = ?")) {
				ps.setString(1, id);
				return ps.executeUpdate();
			}
		});
		// Only local agents lose their folder; remote ones keep whatever is on disk.
		if (a.type > 0 && a.directory != null)
			deleteTree(new File(a.directory));
		return count;
	}

	static void deleteTree(File file) {
		// Contents are deleted before the folder itself, since File.delete removes only empty
		// directories.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			deleteTree(files[i]);
		file.delete();
	}

	//=========> Tasks

	/**
	 * Hands a task for the agent to the Launch Agent; the control center agent (type 0) stands for
	 * every registered agent. Answers the number of tasks queued.
	 */
	int queueTask(String task, AgentInfo agent, String options, String user) {
		// Type 0 fans out into one row per registered agent, named after it; a DUMP for the
		// control center is queued once under id "0".
		if (agent.getType() == 0 && !DUMP.equals(task)) {
			int count = 0;
			for (Agent a : registry())
				count += insertTask(task, a.id, a.name, options, user);
			return count;
		}
		// getAgent throws for an unregistered id, so nothing is inserted then.
		return insertTask(task, agent.getId(), getAgent(agent.getId()).name, options, user);
	}

	/**
	 * Returns the update count, 1 per inserted row; agentId is null for schema drops.
	 */
	int insertTask(String task, String agentId, String object, String options, String user) {
		return withControl(c -> {
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t("sq_tasks")
					+ " (task, agentid, object, options, status, userid) VALUES (?, ?, ?, ?, ?, ?)")) {
				ps.setString(1, task);
				ps.setString(2, agentId);
				ps.setString(3, object);
				ps.setString(4, options);
				ps.setString(5, QUEUED);
				ps.setString(6, user);
				return ps.executeUpdate();
			}
		});
	}

	/**
	 * The task rows that changed since this session last asked, newest first; a task shows again
	 * each time the Launch Agent moves its status on.
	 */
	Status[] getTaskHistory(UserContext uc) {
		return withControl(c -> {
			// With no checkpoint yet, every task row is a candidate.
			String last = uc.getLastHistoryCheck();
			String sql = "SELECT task, object, status, userid, initiated, updated FROM " + t("sq_tasks")
					+ (last == null ? "" : " WHERE updated > ?") + " ORDER BY updated DESC, taskid DESC";
			List<Status> list = new ArrayList<Status>();
			// Created per call, since SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				if (last != null)
					ps.setTimestamp(1, Timestamp.valueOf(last));
				// At most the 100 most recently updated rows are returned.
				ps.setMaxRows(100);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// The first row has the latest update, which becomes the checkpoint;
						// Timestamp.toString yields the form Timestamp.valueOf parses back.
						if (list.isEmpty())
							uc.setLastHistoryCheck(rs.getTimestamp("updated").toString());
						Status s = new Status();
						String task = rs.getString("task");
						s.setTask(TASK_NAMES.getOrDefault(task, task));
						s.setObject(rs.getString("object"));
						s.setStatus(rs.getString("status"));
						s.setUser(rs.getString("userid"));
						s.setWhen(format.format(rs.getTimestamp("initiated")));
						list.add(s);
					}
				}
			}
			return list.toArray(new Status[list.size()]);
		});
	}

	//=========> Control databases

	/**
	 * The control databases on the local control-database server that registered agents use, or
	 * those no registered agent uses.
	 */
	String[] getControlDatabases(boolean used) {
		// The registry is read before the second connection so each listed database can be checked
		// against it.
		List<Agent> agents = registry();
		return withControl(c -> {
			List<String> list = new ArrayList<String>();
			try (PreparedStatement ps = c.prepareStatement("SELECT datname FROM pg_database WHERE datname LIKE ? ORDER BY datname")) {
				// "_" is a LIKE wildcard, so it is escaped with PostgreSQL's default backslash to
				// match the prefix literally.
				ps.setString(1, CONTROL_DB_PREFIX.replace("_", "\\_") + "%");
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String db = rs.getString(1);
						// The flag picks either the databases used by some local agent or the
						// rest.
						if (used == usesDatabase(agents, db, null))
							list.add(db);
					}
				}
			}
			return list.toArray(new String[list.size()]);
		});
	}

	private static boolean usesDatabase(List<Agent> agents, String db, String schema) {
		for (Agent a : agents) {
			// Only local agents count; a null schema matches any schema, and names compare without
			// case.
			if (a.type > 0 && db.equalsIgnoreCase(a.controlDb) && (schema == null || schema.equalsIgnoreCase(a.agentSchema)))
				return true;
		}
		return false;
	}

	/**
	 * Rows of [database, schema, ...]: the control schemas (those holding an agent's control
	 * tables) that no registered agent uses, in the given control database or in all of them.
	 */
	String[][] getUnusedControlSchemas(String database) {
		List<Agent> agents = registry();
		Properties p = properties();
		List<String[]> rows = new ArrayList<String[]>();
		// All prefixed databases, the used ones first, each group sorted by name.
		List<String> dbs = new ArrayList<String>(java.util.Arrays.asList(getControlDatabases(true)));
		dbs.addAll(java.util.Arrays.asList(getControlDatabases(false)));
		for (String db : database == null ? dbs : java.util.Collections.singletonList(database)) {
			List<String> row = new ArrayList<String>();
			row.add(db);
			// Each database is opened with the control center's credentials on the control
			// server's port.
			with(getDriver(), localUrl(null, db), p.getProperty("userId"), p.getProperty("password"), c -> {
				// A schema counts as a control schema when it holds a table named sq_workers in
				// any case.
				try (PreparedStatement ps = c.prepareStatement(
						"SELECT table_schema FROM information_schema.tables WHERE lower(table_name) = 'sq_workers' ORDER BY 1");
						ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						if (!usesDatabase(agents, db, rs.getString(1)))
							row.add(rs.getString(1));
					}
				}
				return null;
			});
			// Only databases with at least one unused schema are kept; element 0 of a row is the
			// database.
			if (row.size() > 1)
				rows.add(row.toArray(new String[row.size()]));
		}
		return rows.toArray(new String[rows.size()][]);
	}

	String dropControlDatabase(String db) {
		// The name must match an unused control database exactly, case included.
		boolean found = false;
		for (String name : getControlDatabases(false))
			found |= name.equals(db);
		if (!found)
			throw new IllegalArgumentException(db + " is not an unused control database.");
		// the scan for unused control schemas leaves a pooled connection to the database open
		Properties p = properties();
		// PostgreSQL refuses DROP DATABASE while sessions are connected to it, so the pool's
		// connections are closed first.
		SimplePool.purgePool(getDriver(), localUrl(null, db), p.getProperty("userId"), p.getProperty("password"));
		withControl(c -> {
			try (Statement st = c.createStatement()) {
				// The name is quoted, so it is matched exactly as listed.
				st.execute("DROP DATABASE \"" + db + "\"");
			}
			return null;
		});
		return "Database " + db + " dropped.";
	}

	String dropControlSchema(String db, String schema, String user) {
		// Checked against the registry first to give the clearer message for a schema in use.
		if (usesDatabase(registry(), db, schema))
			throw new IllegalArgumentException("Schema " + schema + " of " + db + " is used by a registered agent.");
		boolean found = false;
		// Element 0 is the database name, so the scan starts at 1.
		for (String[] row : getUnusedControlSchemas(db)) {
			for (int i = 1; i < row.length; i++)
				found |= row[i].equalsIgnoreCase(schema);
		}
		if (!found)
			throw new IllegalArgumentException(schema + " is not an unused control schema of " + db + ".");
		// Only queues the drop, with no agent, the schema as object and the database as options.
		insertTask(DROPSCHEMA, null, schema, db, user);
		return "Task queued for the Launch Agent.";
	}
}
