/*
 * Stand-in for the Launch Agent and the capture agents, which are another program: it lets the
 * console's tasks run on this machine. Run beside the console:
 *   java -cp 'target/sqdr-manager-1.0/WEB-INF/lib/*' stubs/LaunchAgent.java home
 * It polls the control center's task table (sq_tasks), applies each queued task to the agent
 * registry (sq_agents: state 1 running, 2 stopped, 3 disabled), creates an agent's control tables
 * on its first start from stubs/agent-control.sql, writes sq_launcher0.log in the manager home and
 * capture_agent0.log in the agent's folder, and sets each task's status.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LaunchAgent {

	static File home;
	static Properties props = new Properties();
	static String prefix = "";
	static Map<String, Logger> loggers = new HashMap<>();

	/** One line a record: date, time, level, message; the console's Diagnostics panel reads it. */
	static class LineFormatter extends Formatter {
		public String format(java.util.logging.LogRecord r) {
			return String.format("%1$tF %1$tT.%1$tL %2$s %3$s%n", new Date(r.getMillis()), r.getLevel().getName(), r.getMessage());
		}
	}

	static Logger log(File file) throws IOException {
		Logger logger = loggers.get(file.getPath());
		if (logger != null && !file.exists()) {
			// the agent's folder was deleted: let go of the deleted file and write a new one
			for (Handler handler : logger.getHandlers()) {
				handler.close();
				logger.removeHandler(handler);
			}
			logger = null;
		}
		if (logger == null) {
			file.getParentFile().mkdirs();
			logger = Logger.getAnonymousLogger();
			logger.setUseParentHandlers(false);
			FileHandler handler = new FileHandler(file.getPath(), true);
			handler.setFormatter(new LineFormatter());
			logger.addHandler(handler);
			loggers.put(file.getPath(), logger);
		}
		return logger;
	}

	public static void main(String[] args) throws Exception {
		home = new File(args.length > 0 ? args[0] : System.getProperty("sqdr.home", "home"));
		try (InputStream in = new FileInputStream(new File(home, "sqagent.properties"))) {
			props.load(in);
		}
		String schema = props.getProperty("controlDbSchema", "").trim();
		prefix = schema.isEmpty() ? "" : schema + ".";
		Logger launcher = log(new File(home, "sq_launcher0.log"));
		launcher.info("Launch Agent started");
		while (true) {
			try (Connection c = DriverManager.getConnection(props.getProperty("controlDbUrl"), props.getProperty("userId"),
					props.getProperty("password"))) {
				while (true) {
					poll(c, launcher);
					Thread.sleep(1000);
				}
			}
			catch (Exception e) {
				launcher.log(Level.SEVERE, "Control center database: " + e.getMessage());
				Thread.sleep(5000);
			}
		}
	}

	static void status(Connection c, int id, String status) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("UPDATE " + prefix + "sq_tasks SET status = ?, updated = CURRENT_TIMESTAMP WHERE taskid = ?")) {
			ps.setString(1, status.length() > 1000 ? status.substring(0, 1000) : status);
			ps.setInt(2, id);
			ps.executeUpdate();
		}
	}

	static void poll(Connection c, Logger launcher) throws Exception {
		try (Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT taskid, task, agentid, object, options FROM " + prefix
						+ "sq_tasks WHERE status = 'Queued' ORDER BY taskid")) {
			while (rs.next()) {
				int id = rs.getInt(1);
				String task = rs.getString(2);
				status(c, id, "Running");
				try {
					run(c, launcher, task, rs.getString(3), rs.getString(4), rs.getString(5));
					status(c, id, "Completed");
				}
				catch (Exception e) {
					launcher.log(Level.SEVERE, task + " " + rs.getString(4) + " failed: " + e.getMessage());
					status(c, id, "Failed: " + e.getMessage());
				}
			}
		}
	}

	static Map<String, String> agent(Connection c, String id) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + prefix + "sq_agents WHERE agentid = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new IllegalStateException("agent " + id + " is not registered");
				Map<String, String> a = new HashMap<>();
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++)
					a.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
				return a;
			}
		}
	}

	static void update(Connection c, String id, String column, String value) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("UPDATE " + prefix + "sq_agents SET " + column + " = ? WHERE agentid = ?")) {
			ps.setObject(1, value == null ? null : column.equals("state") ? Short.valueOf(value) : column.equals("backstart") ? Timestamp.valueOf(value) : value);
			ps.setString(2, id);
			ps.executeUpdate();
		}
	}

	static Connection control(Map<String, String> a) throws Exception {
		return DriverManager.getConnection(a.get("agenturl"), a.get("agentuser"), a.get("agentpassword"));
	}

	static void run(Connection c, Logger launcher, String task, String id, String object, String options) throws Exception {
		if (task.equals("DROPSCHEMA")) {
			String url = props.getProperty("controlDbUrl").replaceFirst("/[^/?]*(\\?.*)?$", "/" + options);
			try (Connection db = DriverManager.getConnection(url, props.getProperty("userId"), props.getProperty("password"));
					Statement st = db.createStatement()) {
				st.execute("DROP SCHEMA " + object + " CASCADE");
			}
			launcher.info("Dropped control schema " + object + " of " + options);
			return;
		}
		Map<String, String> a = agent(c, id);
		// a remote agent (no folder here) logs on its own host: its lines go to the launcher log
		Logger agentLog = a.get("directory") == null ? launcher : log(new File(a.get("directory"), "capture_agent0.log"));
		String name = a.get("name");
		switch (task) {
		case "START":
			String mode = a.get("startmode") == null ? "Normal" : a.get("startmode");
			launcher.info("Starting agent " + name + " in " + mode + " mode");
			try (Connection db = control(a); Statement st = db.createStatement()) {
				String ddl = new String(Files.readAllBytes(new File("stubs", "agent-control.sql").toPath()), "UTF-8");
				for (String sql : ddl.replaceAll("(?m)^--.*$", "").split(";")) {
					sql = sql.trim().replace("${schema}", a.get("agentschema"));
					if (!sql.isEmpty())
						st.execute(sql);
				}
				// one worker a subscriber group, as the capture agent starts them
				st.executeUpdate("INSERT INTO " + a.get("agentschema") + ".sq_workers (workerid, status) SELECT groupname, 'Active' FROM "
						+ a.get("agentschema") + ".sq_groups g WHERE NOT EXISTS (SELECT 1 FROM " + a.get("agentschema")
						+ ".sq_workers w WHERE w.workerid = g.groupname)");
				st.executeUpdate("UPDATE " + a.get("agentschema") + ".sq_workers SET status = 'Active', updated = CURRENT_TIMESTAMP WHERE status = 'Inactive'");
			}
			agentLog.info("Agent " + name + " started in " + mode + " mode"
					+ (a.get("backstart") == null ? "" : " from " + a.get("backstart")));
			update(c, id, "state", "1");
			break;
		case "STOP":
		case "QUIESCE":
			launcher.info((task.equals("STOP") ? "Stopping" : "Quiescing") + " agent " + name);
			stopWorkers(a);
			agentLog.info("Agent " + name + (task.equals("STOP") ? " stopped" : " quiesced and stopped"));
			update(c, id, "state", "2");
			break;
		case "DISABLE":
			launcher.info("Disabling agent " + name);
			stopWorkers(a);
			agentLog.info("Agent " + name + " disabled");
			update(c, id, "state", "3");
			break;
		case "STARTMODE":
			String[] parts = options.split(";", 2);
			String display = parts[0].charAt(0) + parts[0].substring(1).toLowerCase();
			update(c, id, "startmode", display);
			update(c, id, "backstart", parts.length > 1 ? parts[1] : null);
			launcher.info("Startup mode of agent " + name + " set to " + display + (parts.length > 1 ? " from " + parts[1] : ""));
			break;
		case "DUMP":
			File dir = "0".equals(options) || a.get("directory") == null ? home : new File(a.get("directory"));
			File dump = new File(dir, "dump_" + name.replaceAll("[^A-Za-z0-9_.-]", "_") + "_"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
			dir.mkdirs();
			try (PrintWriter out = new PrintWriter(dump, "UTF-8")) {
				out.println("Process dump of agent " + name);
				for (Map.Entry<String, String> e : a.entrySet()) {
					if (!e.getKey().contains("password"))
						out.println(e.getKey() + "=" + e.getValue());
				}
				try (Connection db = control(a); Statement st = db.createStatement();
						ResultSet rs = st.executeQuery("SELECT workerid, status, logposition, updated FROM " + a.get("agentschema") + ".sq_workers")) {
					while (rs.next())
						out.println("worker " + rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
				}
				catch (Exception e) {
					out.println("workers: " + e.getMessage());
				}
			}
			launcher.info("Process dump of agent " + name + " written to " + dump);
			break;
		default:
			throw new IllegalArgumentException("unknown task " + task);
		}
	}

	static void stopWorkers(Map<String, String> a) {
		try (Connection db = control(a); Statement st = db.createStatement()) {
			st.executeUpdate("UPDATE " + a.get("agentschema") + ".sq_workers SET status = 'Inactive', updated = CURRENT_TIMESTAMP WHERE status = 'Active'");
		}
		catch (Exception e) {
			// never started: no control tables yet
		}
	}
}
