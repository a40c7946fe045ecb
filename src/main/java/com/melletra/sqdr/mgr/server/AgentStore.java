package com.melletra.sqdr.mgr.server;

import com.google.gwt.view.client.Range;
import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.Group;
import com.melletra.sqdr.mgr.client.OracleInfo;
import com.melletra.sqdr.mgr.client.Publication;
import com.melletra.sqdr.mgr.client.RemoteJournal;
import com.melletra.sqdr.mgr.client.Statistic;
import com.melletra.sqdr.mgr.client.Subscription;
import com.melletra.sqdr.mgr.client.Table;
import com.melletra.sqdr.mgr.client.WorkerDetail;
import com.melletra.sqdr.mgr.server.ControlCenter.Agent;
import com.melletra.sqdr.mgr.server.ControlCenter.Work;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes an agent's replication metadata: the control tables in its control schema
 * (workers, groups, subscriptions, publications, statistics, remote journals), and the source
 * database's catalog.
 */
public class AgentStore {

	static final String[] PUBLICATION_STATES = { "", "Initial", "Subscribed", "Published", "Failed", "Published*" };

	private static final String ORDER_BY = "\\s*ORDER BY\\s+\\d+(\\s+(ASC|DESC))?(\\s*,\\s*\\d+(\\s+(ASC|DESC))?)*\\s*";

	private final ControlCenter cc;

	private final ManagementServiceImpl service;

	AgentStore(ControlCenter cc, ManagementServiceImpl service) {
		this.cc = cc;
		this.service = service;
	}

	static <T> T withAgent(Agent a, Work<T> work) {
		return ControlCenter.with(a.agentDriver, a.agentUrl, a.agentUser, a.agentPassword, work);
	}

	static <T> T withSource(Agent a, PowerCredential cred, Work<T> work) {
		return ControlCenter.with(a.srcDriver, a.srcUrl, cred != null ? cred.getUser() : a.srcUser,
				cred != null ? cred.getPassword() : a.srcPassword, work);
	}

	/**
	 * A control table qualified with the agent's control schema.
	 */
	static String t(Agent a, String table) {
		return a.agentSchema + "." + table;
	}

	/**
	 * The client's ORDER BY fragment, built from column ordinals only; anything else falls back
	 * to the default order.
	 */
	static String orderBy(String orderBy, String fallback) {
		return orderBy != null && orderBy.toUpperCase().matches(ORDER_BY) ? orderBy : fallback;
	}

	/**
	 * A filter box's text as a LIKE pattern: starting characters, or an SQL search pattern.
	 */
	static String pattern(String text) {
		if (text == null || text.trim().length() == 0)
			return "%";
		text = text.trim().toUpperCase();
		return text.indexOf('%') >= 0 || text.indexOf('_') >= 0 ? text : text + "%";
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * Writes text to a new file under the web app's downloads/ and answers its name.
	 */
	String download(String prefix, String suffix, String text) {
		String name = ControlCenter.fileName(prefix) + "_" + now() + suffix;
		try {
			Files.write(new File(service.downloads(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			throw ManagementServiceImpl.fail(e);
		}
		return name;
	}

	static void set(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
	}

	interface Row<T> {
		T read(ResultSet rs, int count) throws SQLException;
	}

	/**
	 * The range's rows of select + where + order, each read knowing how many rows where matches in all.
	 */
	static <T> List<T> page(Connection c, String select, String where, String order, List<Object> params, Range range, Row<T> row)
			throws SQLException {
		int count = count(c, where, params);
		List<T> list = new ArrayList<T>();
		try (PreparedStatement ps = c.prepareStatement(select + where + order)) {
			set(ps, params);
			ps.setMaxRows(range.getStart() + range.getLength());
			try (ResultSet rs = ps.executeQuery()) {
				for (int i = 0; rs.next(); i++) {
					if (i >= range.getStart())
						list.add(row.read(rs, count));
				}
			}
		}
		return list;
	}

	static String text(Object value) {
		return value == null ? null : value.toString();
	}

	//=========> Workers

	WorkerDetail[] getWorkerDetail(Agent a) {
		List<WorkerDetail> rows = new ArrayList<WorkerDetail>();
		WorkerDetail agent = new WorkerDetail();
		if (a.type < 0) {
			agent.setComponent("Capture Agent");
			agent.setStatusname("Server Status");
			agent.setValue(a.state == 1 ? "Running" : "Stopped");
		}
		else {
			agent.setComponent("Agent");
			agent.setStatusname("TCP Listener");
			agent.setValue(a.state == 1 ? "Active" : a.state == 3 ? "Disabled" : "Inactive");
		}
		agent.setUpdated(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		rows.add(agent);
		boolean ha = false;
		if (a.type != 0) {
			try {
				ha = withAgent(a, c -> {
					boolean capable = false;
					try (PreparedStatement ps = c.prepareStatement("SELECT workerid, status, logposition, updated, hafailover FROM "
							+ t(a, "sq_workers") + " ORDER BY workerid"); ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							WorkerDetail w = new WorkerDetail();
							w.setComponent(rs.getString(1));
							w.setStatusname("Worker Status");
							w.setValue(rs.getString(2));
							w.setPosition(rs.getString(3));
							w.setUpdated(text(rs.getTimestamp(4)));
							capable |= rs.getInt(5) == 1;
							rows.add(w);
						}
					}
					return capable;
				});
			}
			catch (IllegalArgumentException e) {
				// An agent that never started has no control tables yet: only its own row shows.
			}
		}
		rows.get(0).setCount(rows.size());
		rows.get(0).setHaFailoverCapable(ha);
		return rows.toArray(new WorkerDetail[rows.size()]);
	}

	/**
	 * Sets the status of the named workers; standby only for HA failover capable workers.
	 */
	int setWorkerStatus(Agent a, String[] threads, String status, boolean haOnly) {
		return withAgent(a, c -> {
			int count = 0;
			try (PreparedStatement ps = c.prepareStatement("UPDATE " + t(a, "sq_workers")
					+ " SET status = ?, updated = CURRENT_TIMESTAMP WHERE workerid = ?" + (haOnly ? " AND hafailover = 1" : ""))) {
				for (String thread : new LinkedHashSet<String>(java.util.Arrays.asList(threads))) {
					if (thread == null)
						continue;
					ps.setString(1, status);
					ps.setString(2, thread);
					count += ps.executeUpdate();
				}
			}
			if (haOnly && count == 0)
				throw new IllegalArgumentException("None of the selected workers is HA failover capable.");
			return count;
		});
	}

	String getWorkerMetadata(Agent a, String[] threads) {
		String text = withAgent(a, c -> {
			StringBuilder sb = new StringBuilder();
			try (PreparedStatement ps = c.prepareStatement("SELECT workerid, status, logposition, updated, metadata FROM "
					+ t(a, "sq_workers") + " WHERE workerid = ?")) {
				for (String thread : threads) {
					ps.setString(1, thread);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							sb.append("Worker: ").append(rs.getString(1)).append("\nStatus: ").append(rs.getString(2))
									.append("\nLog Position: ").append(rs.getString(3)).append("\nLast Update: ")
									.append(rs.getTimestamp(4)).append("\nMetadata:\n").append(rs.getString(5) == null ? "" : rs.getString(5))
									.append("\n\n");
						}
					}
				}
			}
			return sb.toString();
		});
		return download(a.name + "_workers", ".txt", text);
	}

	//=========> Subscriptions

	private static final String SUBSCRIPTION_COLUMNS = "SELECT g.groupname, s.srctable, s.srcschema, s.state, s.txs, s.rowswaiting,"
			+ " s.oldest, s.pending, s.currentdef, s.subscriberid, s.lstupdate, s.columndefs";

	/**
	 * The WHERE clause of the subscription filters; its values go to params.
	 */
	static String subscriptionFilter(Agent a, boolean includeInternal, Group group, String schema, String table, List<Object> params) {
		String sql = " FROM " + t(a, "sq_subscriptions") + " s JOIN " + t(a, "sq_groups")
				+ " g ON g.subscriberid = s.subscriberid WHERE UPPER(s.srcschema) LIKE ? AND UPPER(s.srctable) LIKE ?";
		params.add(pattern(schema));
		params.add(pattern(table));
		if (!includeInternal)
			sql += " AND s.internal = 0";
		if (group != null) {
			sql += " AND s.subscriberid = ?";
			params.add(new String(group.getSubscriberid(), StandardCharsets.UTF_8));
		}
		return sql;
	}

	static Subscription subscription(ResultSet rs) throws SQLException {
		Subscription s = new Subscription();
		s.setGroup(rs.getString(1));
		s.setName(rs.getString(2));
		s.setSchema(rs.getString(3));
		s.setState(rs.getShort(4));
		s.setTxs(rs.getObject(5) == null ? null : rs.getInt(5));
		s.setRows(rs.getObject(6) == null ? null : rs.getInt(6));
		s.setOldest(text(rs.getTimestamp(7)));
		s.setPending(rs.getObject(8) == null ? null : rs.getInt(8));
		s.setCurrent(rs.getShort(9));
		s.setSubscriberid(rs.getString(10).getBytes(StandardCharsets.UTF_8));
		s.setLstupdate(text(rs.getTimestamp(11)));
		return s;
	}

	Subscription[] getSubscriptions(Agent a, Range range, boolean includeInternal, String orderBy, Group group, String schema,
			String table) {
		return withAgent(a, c -> {
			List<Object> params = new ArrayList<Object>();
			String where = subscriptionFilter(a, includeInternal, group, schema, table, params);
			List<Subscription> list = page(c, SUBSCRIPTION_COLUMNS, where, orderBy(orderBy, " ORDER BY 1,3,2"), params, range,
					(rs, count) -> {
						Subscription s = subscription(rs);
						s.setCount(count);
						return s;
					});
			return list.toArray(new Subscription[list.size()]);
		});
	}

	static int count(Connection c, String where, List<Object> params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*)" + where)) {
			set(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	Group[] getGroups(Agent a, boolean includeInternal) {
		return withAgent(a, c -> {
			List<Group> list = new ArrayList<Group>();
			String sql = "SELECT g.subscriberid, g.groupname, g.subscribername, g.computername, g.controldbname FROM "
					+ t(a, "sq_groups") + " g" + (includeInternal ? "" : " WHERE NOT EXISTS (SELECT 1 FROM " + t(a, "sq_subscriptions")
							+ " s WHERE s.subscriberid = g.subscriberid) OR EXISTS (SELECT 1 FROM " + t(a, "sq_subscriptions")
							+ " s WHERE s.subscriberid = g.subscriberid AND s.internal = 0)") + " ORDER BY g.groupname";
			try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Group g = new Group();
					g.setSubscriberid(rs.getString(1).getBytes(StandardCharsets.UTF_8));
					g.setGroup(rs.getString(2));
					g.setSubscribername(rs.getString(3));
					g.setComputername(rs.getString(4));
					g.setControldbname(rs.getString(5));
					list.add(g);
				}
			}
			return list.toArray(new Group[list.size()]);
		});
	}

	/**
	 * The selected subscriptions, or with a null array every one matching the filters; nulls and
	 * duplicates of the client's array are skipped.
	 */
	static List<Subscription> selected(Connection c, Agent a, Subscription[] subscriptions, boolean includeInternal, Group group,
			String schema, String table) throws SQLException {
		List<Subscription> list = new ArrayList<Subscription>();
		if (subscriptions == null) {
			List<Object> params = new ArrayList<Object>();
			String where = subscriptionFilter(a, includeInternal, group, schema, table, params);
			try (PreparedStatement ps = c.prepareStatement(SUBSCRIPTION_COLUMNS + where + " ORDER BY 1,3,2")) {
				set(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						list.add(subscription(rs));
				}
			}
			return list;
		}
		Set<String> seen = new LinkedHashSet<String>();
		for (Subscription s : subscriptions) {
			if (s != null && s.getSubscriberid() != null && seen.add(key(s)))
				list.add(s);
		}
		return list;
	}

	static String key(Subscription s) {
		return new String(s.getSubscriberid(), StandardCharsets.UTF_8) + "\u0000" + s.getSchema() + "\u0000" + s.getName();
	}

	/**
	 * Sets the state of the selected subscriptions (1 online, 8 offline), or deletes them when
	 * state is null; answers the count.
	 */
	int changeSubscriptions(Agent a, Subscription[] subscriptions, boolean includeInternal, Group group, String schema, String table,
			Integer state) {
		return withAgent(a, c -> {
			List<Subscription> list = selected(c, a, subscriptions, includeInternal, group, schema, table);
			String sql = state == null ? "DELETE FROM " + t(a, "sq_subscriptions") + " WHERE subscriberid = ? AND srcschema = ? AND srctable = ?"
					: "UPDATE " + t(a, "sq_subscriptions") + " SET state = " + state
							+ ", lstupdate = CURRENT_TIMESTAMP WHERE subscriberid = ? AND srcschema = ? AND srctable = ?";
			int count = 0;
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (Subscription s : list) {
					ps.setString(1, new String(s.getSubscriberid(), StandardCharsets.UTF_8));
					ps.setString(2, s.getSchema());
					ps.setString(3, s.getName());
					count += ps.executeUpdate();
				}
			}
			return count;
		});
	}

	int deleteGroups(Agent a, Group[] groups) {
		return withAgent(a, c -> {
			int count = 0;
			for (Group g : groups) {
				if (g == null || g.getSubscriberid() == null)
					throw new IllegalArgumentException("No group is selected.");
				String id = new String(g.getSubscriberid(), StandardCharsets.UTF_8);
				try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t(a, "sq_subscriptions") + " WHERE subscriberid = ?")) {
					ps.setString(1, id);
					ps.executeUpdate();
				}
				try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t(a, "sq_groups") + " WHERE subscriberid = ?")) {
					ps.setString(1, id);
					count += ps.executeUpdate();
				}
			}
			return count;
		});
	}

	String getSubscriptionMetadata(Agent a, Subscription[] subscriptions, boolean includeInternal, Group group, String schema,
			String table) {
		String text = withAgent(a, c -> {
			StringBuilder sb = new StringBuilder("Group\tSchema\tTable\tState\tColumns\n");
			try (PreparedStatement ps = c.prepareStatement(SUBSCRIPTION_COLUMNS + " FROM " + t(a, "sq_subscriptions") + " s JOIN "
					+ t(a, "sq_groups") + " g ON g.subscriberid = s.subscriberid WHERE s.subscriberid = ? AND s.srcschema = ? AND s.srctable = ?")) {
				for (Subscription s : selected(c, a, subscriptions, includeInternal, group, schema, table)) {
					ps.setString(1, new String(s.getSubscriberid(), StandardCharsets.UTF_8));
					ps.setString(2, s.getSchema());
					ps.setString(3, s.getName());
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next())
							sb.append(rs.getString(1)).append('\t').append(rs.getString(3)).append('\t').append(rs.getString(2))
									.append('\t').append(rs.getShort(4)).append('\t').append(rs.getString(12)).append('\n');
					}
				}
			}
			return sb.toString();
		});
		return download(a.name + "_subscriptions", ".txt", text);
	}

	/**
	 * The source table's columns as "NAME TYPE" pairs, or null when the table is not found. MySQL
	 * reports each database as a catalog and ignores the schema, so there the schema names the catalog.
	 */
	static String sourceColumns(Connection c, boolean mysql, String schema, String table) throws SQLException {
		DatabaseMetaData md = c.getMetaData();
		for (String[] names : new String[][] { { schema, table }, { schema.toLowerCase(), table.toLowerCase() },
				{ schema.toUpperCase(), table.toUpperCase() } }) {
			List<String> cols = new ArrayList<String>();
			try (ResultSet rs = md.getColumns(mysql ? names[0] : null, mysql ? null : names[0], names[1], null)) {
				while (rs.next())
					cols.add(rs.getString("COLUMN_NAME").toUpperCase() + " " + rs.getString("TYPE_NAME").toUpperCase());
			}
			if (!cols.isEmpty())
				return String.join(",", cols);
		}
		return null;
	}

	/**
	 * Compares each subscription's recorded definition with its source table. alter flags the
	 * differing ones for an Alter (current = 0); force flags every one.
	 */
	String validate(Agent a, Subscription[] subscriptions, boolean includeInternal, Group group, String schema, String table,
			boolean alter, boolean force) {
		List<String[]> defs = withAgent(a, c -> {
			List<String[]> list = new ArrayList<String[]>();
			try (PreparedStatement ps = c.prepareStatement("SELECT columndefs FROM " + t(a, "sq_subscriptions")
					+ " WHERE subscriberid = ? AND srcschema = ? AND srctable = ?")) {
				for (Subscription s : selected(c, a, subscriptions, includeInternal, group, schema, table)) {
					String id = new String(s.getSubscriberid(), StandardCharsets.UTF_8);
					ps.setString(1, id);
					ps.setString(2, s.getSchema());
					ps.setString(3, s.getName());
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next())
							list.add(new String[] { id, s.getSchema(), s.getName(), rs.getString(1) });
					}
				}
			}
			return list;
		});
		StringBuilder report = new StringBuilder();
		List<String[]> flagged = new ArrayList<String[]>();
		withSource(a, null, c -> {
			for (String[] d : defs) {
				String source = sourceColumns(c, a.type == 8, d[1], d[2]);
				String name = d[1] + "." + d[2];
				if (source == null)
					report.append(name).append(": not found in the source database\n");
				else if (source.equalsIgnoreCase(d[3] == null ? "" : d[3]))
					report.append(name).append(": matches\n");
				else
					report.append(name).append(": differs\n  recorded: ").append(d[3]).append("\n  source:   ").append(source).append('\n');
				if (force || (alter && (source == null || !source.equalsIgnoreCase(d[3] == null ? "" : d[3]))))
					flagged.add(d);
			}
			return null;
		});
		if (!flagged.isEmpty()) {
			withAgent(a, c -> {
				try (PreparedStatement ps = c.prepareStatement("UPDATE " + t(a, "sq_subscriptions")
						+ " SET currentdef = 0, lstupdate = CURRENT_TIMESTAMP WHERE subscriberid = ? AND srcschema = ? AND srctable = ?")) {
					for (String[] d : flagged) {
						ps.setString(1, d[0]);
						ps.setString(2, d[1]);
						ps.setString(3, d[2]);
						ps.executeUpdate();
					}
				}
				return null;
			});
		}
		report.append(defs.size()).append(" subscription(s) checked");
		if (alter || force)
			report.append(", ").append(flagged.size()).append(" flagged for an Alter");
		return report.append(".\n").toString();
	}

	//=========> Publications

	private static final String PUBLICATION_COLUMNS = "SELECT srcschema, srctable, lstupdate, state, message, pubid";

	static String publicationFilter(Agent a, String schema, String table, int state, List<Object> params) {
		String sql = " FROM " + t(a, "sq_publications") + " WHERE UPPER(srcschema) LIKE ? AND UPPER(srctable) LIKE ?";
		params.add(pattern(schema));
		params.add(pattern(table));
		if (state > 0) {
			sql += " AND state = ?";
			params.add(state);
		}
		return sql;
	}

	static Publication publication(ResultSet rs) throws SQLException {
		Publication p = new Publication();
		p.setSchema(rs.getString(1));
		p.setName(rs.getString(2));
		p.setLstupdate(text(rs.getTimestamp(3)));
		p.setState(rs.getShort(4));
		p.setStateText(p.getState() > 0 && p.getState() < PUBLICATION_STATES.length ? PUBLICATION_STATES[p.getState()] : "Unknown");
		p.setMessage(rs.getString(5));
		p.setId(rs.getInt(6));
		return p;
	}

	Publication[] getPublications(Agent a, Range range, String schema, String table, String orderBy, int state) {
		return withAgent(a, c -> {
			List<Object> params = new ArrayList<Object>();
			String where = publicationFilter(a, schema, table, state, params);
			List<Publication> list = page(c, PUBLICATION_COLUMNS, where, orderBy(orderBy, " ORDER BY 1,2"), params, range, (rs, count) -> {
				Publication p = publication(rs);
				p.setCount(count);
				return p;
			});
			return list.toArray(new Publication[list.size()]);
		});
	}

	static List<Publication> selected(Connection c, Agent a, Publication[] publications, String schema, String table, int state)
			throws SQLException {
		List<Publication> list = new ArrayList<Publication>();
		if (publications == null) {
			List<Object> params = new ArrayList<Object>();
			try (PreparedStatement ps = c.prepareStatement(PUBLICATION_COLUMNS + publicationFilter(a, schema, table, state, params) + " ORDER BY 1,2")) {
				set(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						list.add(publication(rs));
				}
			}
			return list;
		}
		Set<Integer> seen = new LinkedHashSet<Integer>();
		for (Publication p : publications) {
			if (p != null && seen.add(p.getId()))
				list.add(p);
		}
		return list;
	}

	int deletePublications(Agent a, Publication[] publications, String schema, String table, int state) {
		return withAgent(a, c -> {
			int count = 0;
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t(a, "sq_publications") + " WHERE pubid = ?")) {
				for (Publication p : selected(c, a, publications, schema, table, state)) {
					ps.setInt(1, p.getId());
					count += ps.executeUpdate();
				}
			}
			return count;
		});
	}

	String getPublicationMetadata(Agent a, Publication[] publications, String schema, String table, int state) {
		List<Publication> list = withAgent(a, c -> selected(c, a, publications, schema, table, state));
		String text = withSource(a, null, c -> {
			StringBuilder sb = new StringBuilder("Schema\tTable\tState\tLast Update\tColumns\n");
			for (Publication p : list)
				sb.append(p.getSchema()).append('\t').append(p.getName()).append('\t').append(p.getStateText()).append('\t')
						.append(p.getLstupdate()).append('\t').append(sourceColumns(c, a.type == 8, p.getSchema(), p.getName())).append('\n');
			return sb.toString();
		});
		return download(a.name + "_publications", ".txt", text);
	}

	/**
	 * The source tables matching the schema and table patterns; on IBM i with the journal of each,
	 * filtered by "LIBRARY/JOURNAL" when given.
	 */
	Table[] getPublicationCandidates(Agent a, PowerCredential cred, String schema, String table, String journal) {
		return withSource(a, cred, c -> {
			List<Table> list = new ArrayList<Table>();
			if (Math.abs(a.type) == 1) {
				String sql = "SELECT t.TABLE_SCHEMA, t.TABLE_NAME, j.JOURNAL_LIBRARY, j.JOURNAL_NAME, j.JOURNAL_IMAGES"
						+ " FROM QSYS2.SYSTABLES t LEFT JOIN QSYS2.JOURNALED_OBJECTS j ON j.OBJECT_LIBRARY = t.SYSTEM_TABLE_SCHEMA"
						+ " AND j.OBJECT_NAME = t.SYSTEM_TABLE_NAME AND j.OBJECT_TYPE = '*FILE'"
						+ " WHERE t.TABLE_TYPE IN ('T', 'P') AND t.TABLE_SCHEMA LIKE ? AND t.TABLE_NAME LIKE ?";
				String[] jrn = journal == null || journal.trim().length() == 0 ? null : journal.trim().toUpperCase().split("/");
				if (jrn != null)
					sql += " AND j.JOURNAL_LIBRARY = ? AND j.JOURNAL_NAME = ?";
				try (PreparedStatement ps = c.prepareStatement(sql + " ORDER BY 1, 2")) {
					ps.setString(1, pattern(schema));
					ps.setString(2, pattern(table));
					if (jrn != null) {
						ps.setString(3, jrn[0]);
						ps.setString(4, jrn.length > 1 ? jrn[1] : "");
					}
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							Table t = new Table();
							t.setSchema(rs.getString(1));
							t.setName(rs.getString(2));
							if (rs.getString(3) != null)
								t.setJournal(rs.getString(3) + "/" + rs.getString(4) + ("*BOTH".equals(rs.getString(5)) ? "(B)" : "(A)"));
							list.add(t);
						}
					}
				}
				return list.toArray(new Table[list.size()]);
			}
			DatabaseMetaData md = c.getMetaData();
			// MySQL reports each database as a catalog and ignores the schema: there the schema field names the database,
			// and a blank one searches every database
			boolean mysql = a.type == 8;
			String db = schema == null ? "" : schema.trim();
			for (String[] p : new String[][] { { pattern(schema), pattern(table), db.toUpperCase() },
					{ pattern(schema).toLowerCase(), pattern(table).toLowerCase(), db.toLowerCase() } }) {
				try (ResultSet rs = md.getTables(mysql && p[2].length() > 0 ? p[2] : null, mysql ? null : p[0], p[1], new String[] { "TABLE" })) {
					while (rs.next()) {
						Table t = new Table();
						t.setCatalog(rs.getString("TABLE_CAT"));
						t.setSchema(rs.getString("TABLE_SCHEM") != null ? rs.getString("TABLE_SCHEM") : rs.getString("TABLE_CAT"));
						t.setName(rs.getString("TABLE_NAME"));
						list.add(t);
					}
				}
				if (!list.isEmpty())
					break;
			}
			return list.toArray(new Table[list.size()]);
		});
	}

	/**
	 * Publishes the tables (state Published), granting the agent's user access when asked; as a
	 * script, writes the statements to a download instead and answers its name.
	 */
	String addPublications(Agent a, PowerCredential cred, Table[] tables, boolean grant, boolean script) {
		List<Table> list = new ArrayList<Table>();
		for (Table t : tables) {
			if (t != null && !list.stream().anyMatch(o -> o.getSchema().equals(t.getSchema()) && o.getName().equals(t.getName())))
				list.add(t);
		}
		if (script) {
			StringBuilder sb = new StringBuilder();
			for (Table t : list) {
				if (grant)
					sb.append("GRANT SELECT ON ").append(t.getSchema()).append('.').append(t.getName()).append(" TO ").append(a.srcUser)
							.append(";\n");
				sb.append("INSERT INTO ").append(t(a, "sq_publications")).append(" (pubid, srcschema, srctable, state, journal) VALUES ((SELECT COALESCE(MAX(pubid), 0) + 1 FROM ")
						.append(t(a, "sq_publications")).append("), '").append(t.getSchema().replace("'", "''")).append("', '")
						.append(t.getName().replace("'", "''")).append("', 3, ")
						.append(t.getJournal() == null ? "NULL" : "'" + t.getJournal().replace("'", "''") + "'").append(");\n");
			}
			return download(a.name + "_publications", ".sql", sb.toString());
		}
		if (grant) {
			withSource(a, cred, c -> {
				try (Statement st = c.createStatement()) {
					for (Table t : list)
						st.execute("GRANT SELECT ON " + t.getSchema() + "." + t.getName() + " TO " + a.srcUser);
				}
				return null;
			});
		}
		withAgent(a, c -> {
			int next;
			try (PreparedStatement ps = c.prepareStatement("SELECT COALESCE(MAX(pubid), 0) FROM " + t(a, "sq_publications"));
					ResultSet rs = ps.executeQuery()) {
				rs.next();
				next = rs.getInt(1);
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t(a, "sq_publications")
					+ " (pubid, srcschema, srctable, state, journal) VALUES (?, ?, ?, 3, ?)");
					PreparedStatement exists = c.prepareStatement("SELECT 1 FROM " + t(a, "sq_publications")
							+ " WHERE srcschema = ? AND srctable = ?")) {
				for (Table t : list) {
					exists.setString(1, t.getSchema());
					exists.setString(2, t.getName());
					try (ResultSet rs = exists.executeQuery()) {
						if (rs.next())
							continue;
					}
					ps.setInt(1, ++next);
					ps.setString(2, t.getSchema());
					ps.setString(3, t.getName());
					ps.setString(4, t.getJournal());
					ps.executeUpdate();
				}
			}
			return null;
		});
		return null;
	}

	//=========> Statistics

	Statistic[] getStatistics(Agent a, String component, String statname, Range range, String orderBy) {
		return withAgent(a, c -> {
			List<Object> params = new ArrayList<Object>();
			String where = " FROM " + t(a, "sq_statistics") + " WHERE UPPER(component) LIKE ? AND UPPER(statname) LIKE ?";
			params.add(pattern(component));
			params.add(pattern(statname));
			List<Statistic> list = page(c, "SELECT component, statname, statvalue, maxvalue, minvalue, avgvalue, statdate, stathour", where,
					orderBy(orderBy, " ORDER BY 7,8,1,2"), params, range, (rs, count) -> {
						Statistic s = new Statistic();
						s.setComponent(rs.getString(1));
						s.setStatname(rs.getString(2));
						s.setValue(rs.getObject(3) == null ? null : rs.getInt(3));
						s.setMax(rs.getObject(4) == null ? null : rs.getInt(4));
						s.setMin(rs.getObject(5) == null ? null : rs.getInt(5));
						s.setAvg(rs.getObject(6) == null ? null : rs.getDouble(6));
						s.setStatdate(text(rs.getDate(7)));
						s.setStathour(rs.getInt(8));
						s.setCount(count);
						return s;
					});
			return list.toArray(new Statistic[list.size()]);
		});
	}

	//=========> Logs

	/**
	 * The properties, logs and a text export of the control tables of one agent, or of every
	 * agent and the control center when agent is null.
	 */
	List<Agent> agents(AgentInfo agent) {
		List<Agent> agents = new ArrayList<Agent>();
		if (agent == null) {
			agents.add(cc.launchAgent());
			agents.addAll(cc.registry());
		}
		else
			agents.add(cc.getAgent(agent.getId()));
		return agents;
	}

	List<File> logFiles(List<Agent> agents) {
		List<File> files = new ArrayList<File>();
		File export = new File(cc.getHome(), "export");
		export.mkdirs();
		for (Agent a : agents) {
			File dir = cc.folder(a);
			for (String name : new String[] { ManagementServiceImpl.PROPERTIES, a.type == 0 ? "sq_launcher0.log" : "capture_agent0.log" }) {
				if (new File(dir, name).exists())
					files.add(new File(dir, name));
			}
			if (a.type == 0)
				continue;
			File out = new File(export, ControlCenter.fileName(a.name) + "_control.txt");
			try {
				Files.write(out.toPath(), exportControlTables(a).getBytes(StandardCharsets.UTF_8));
				files.add(out);
			}
			catch (IOException e) {
				throw ManagementServiceImpl.fail(e);
			}
		}
		return files;
	}

	String exportControlTables(Agent a) {
		try {
			return withAgent(a, c -> {
				StringBuilder sb = new StringBuilder();
				if (Math.abs(a.type) == 1) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					LogCollector.createSaveFile(a.agentSchema, c, new PrintStream(bytes, true, "UTF-8"));
					sb.append(bytes.toString("UTF-8"));
				}
				for (String table : new String[] { "sq_workers", "sq_groups", "sq_subscriptions", "sq_publications", "sq_statistics" }) {
					sb.append("== ").append(t(a, table)).append('\n');
					try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + t(a, table))) {
						for (String[] row : rows(rs))
							sb.append(String.join("\t", row)).append('\n');
					}
					catch (SQLException e) {
						sb.append(e.getMessage()).append('\n');
					}
				}
				return sb.toString();
			});
		}
		catch (IllegalArgumentException e) {
			return "Control database not available: " + e.getMessage() + "\n";
		}
	}

	String[] saveLogs(AgentInfo agent) {
		List<File> files = logFiles(agents(agent));
		if (files.isEmpty())
			return new String[0];
		String name = "sqdrlogs_" + now() + ".zip";
		String[] paths = new String[files.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = files.get(i).getPath();
		try {
			new LogCollector().zipUpFiles(new File(service.downloads(), name).getPath(), paths);
		}
		catch (IOException e) {
			throw ManagementServiceImpl.fail(e);
		}
		return new String[] { name };
	}

	/**
	 * Sends the logs by FTP; blank server, user and password use the control center's
	 * supportFtpServer, supportFtpUser and supportFtpPassword settings.
	 */
	String[] sendLogs(AgentInfo agent, String user, String password, String server) {
		if (server == null || server.trim().length() == 0) {
			java.util.Properties p = cc.properties();
			server = p.getProperty("supportFtpServer");
			user = p.getProperty("supportFtpUser", "anonymous");
			password = p.getProperty("supportFtpPassword", "");
			if (server == null)
				throw new IllegalArgumentException("No default FTP server is set (supportFtpServer).");
		}
		String host = cc.launchAgent().host;
		LogCollector lc = new LogCollector();
		List<String> lines = new ArrayList<String>();
		// one archive an agent: the archive takes the files' bare names
		for (Agent one : agents(agent)) {
			List<File> files = logFiles(java.util.Collections.singletonList(one));
			if (files.isEmpty())
				continue;
			String name = "sqdrlogs_" + ControlCenter.fileName(one.name) + "_" + now() + ".zip";
			try {
				OutputStream os = lc.getFtpOutputStream(server.trim(), "sqdr", host == null ? "manager" : host, name, user, password,
						"type=i");
				lc.zipUpFiles(os, files.toArray(new File[files.size()]));
			}
			catch (IOException e) {
				throw ManagementServiceImpl.fail(e);
			}
			lines.add("Sent " + files.size() + " file(s) to " + server.trim() + " as " + name + ".");
		}
		if (lines.isEmpty())
			lines.add("No log files to send.");
		return lines.toArray(new String[lines.size()]);
	}

	//=========> Remote journals (IBM i)

	String[][] getJournals(Agent a) {
		return withSource(a, null, c -> {
			List<String[]> list = new ArrayList<String[]>();
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT JOURNAL_LIBRARY, JOURNAL_NAME FROM QSYS2.JOURNAL_INFO ORDER BY JOURNAL_LIBRARY, JOURNAL_NAME");
					ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					list.add(new String[] { rs.getString(1).trim(), rs.getString(2).trim() });
			}
			return list.toArray(new String[list.size()][]);
		});
	}

	/**
	 * Calls the Retrieve Journal Information API (QJORJRNI) for library/journal, asking for key 3
	 * (remote journals), and parses its answer with JournalInfo.
	 */
	RemoteJournal[] getRemoteJournals(Agent a, String library, String journal) {
		return withSource(a, null, c -> {
			int length = 32000;
			try (CallableStatement cs = c.prepareCall("CALL QSYS.QJORJRNI(?, ?, ?, ?, ?, ?, ?)")) {
				String qualified = String.format("%-10s%-10s", journal.toUpperCase(), library.toUpperCase());
				byte[] selection = new byte[16];
				// one key: key 3 (remote journal information)
				selection[3] = 1;
				selection[7] = 3;
				cs.registerOutParameter(1, Types.BINARY);
				cs.setBytes(1, new byte[length]);
				cs.setInt(2, length);
				cs.setString(3, qualified);
				cs.setString(4, "RJRN0100");
				cs.setBytes(5, selection);
				cs.setBytes(6, new byte[16]);
				cs.setBytes(7, new byte[8]);
				cs.execute();
				byte[] out = cs.getBytes(1);
				RemoteJournal[] remote = new JournalInfo(out, out.length).getRemoteJournals();
				return remote == null ? new RemoteJournal[0] : remote;
			}
		});
	}

	RemoteJournal[] getConfiguredRemoteJournals(Agent a) {
		return withAgent(a, c -> {
			List<RemoteJournal> list = new ArrayList<RemoteJournal>();
			try (PreparedStatement ps = c.prepareStatement("SELECT name, host, rdb, jrnlib, jrnname, uid, cred, rschema FROM "
					+ t(a, "sq_remote_journals") + " ORDER BY name"); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					RemoteJournal r = new RemoteJournal();
					r.setName(rs.getString(1));
					r.setHost(rs.getString(2));
					r.setRdb(rs.getString(3));
					r.setJrnlib(rs.getString(4));
					r.setJrnname(rs.getString(5));
					r.setUid(rs.getString(6));
					r.setCred(rs.getString(7));
					r.setRschema(rs.getString(8));
					list.add(r);
				}
			}
			return list.toArray(new RemoteJournal[list.size()]);
		});
	}

	/**
	 * Adds or replaces the mapping; one with only its name set deletes that mapping.
	 */
	void configureRemoteJournal(Agent a, RemoteJournal r) {
		withAgent(a, c -> {
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t(a, "sq_remote_journals") + " WHERE name = ?")) {
				ps.setString(1, r.getName());
				ps.executeUpdate();
			}
			if (r.getHost() == null && r.getJrnlib() == null && r.getJrnname() == null && r.getUid() == null)
				return null;
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t(a, "sq_remote_journals")
					+ " (name, host, rdb, jrnlib, jrnname, uid, cred, rschema) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
				String[] values = { r.getName(), r.getHost(), r.getRdb(), r.getJrnlib(), r.getJrnname(), r.getUid(), r.getCred(),
						r.getRschema() };
				for (int i = 0; i < values.length; i++)
					ps.setString(i + 1, values[i] == null ? "" : values[i]);
				ps.executeUpdate();
			}
			return null;
		});
	}

	//=========> Maintenance and host components

	/**
	 * Fills SQ_MDEXPORT in the agent's schema with its publication and subscription metadata.
	 */
	void exportMetadata(Agent a) {
		withAgent(a, c -> {
			try (Statement st = c.createStatement()) {
				st.execute("CREATE TABLE IF NOT EXISTS " + t(a, "sq_mdexport")
						+ " (kind VARCHAR(16), groupname VARCHAR(128), srcschema VARCHAR(128), srctable VARCHAR(128), state SMALLINT, columndefs VARCHAR(4000))");
				st.executeUpdate("DELETE FROM " + t(a, "sq_mdexport"));
				st.executeUpdate("INSERT INTO " + t(a, "sq_mdexport") + " SELECT 'PUBLICATION', NULL, srcschema, srctable, state, NULL FROM "
						+ t(a, "sq_publications"));
				st.executeUpdate("INSERT INTO " + t(a, "sq_mdexport") + " SELECT 'SUBSCRIPTION', g.groupname, s.srcschema, s.srctable, s.state, s.columndefs FROM "
						+ t(a, "sq_subscriptions") + " s JOIN " + t(a, "sq_groups") + " g ON g.subscriberid = s.subscriberid");
			}
			return null;
		});
	}

	/**
	 * Installs the host components on the agent's IBM i host: the system's QSYS.QCMDEXC runs the
	 * SQINSTALL program of the agent's library, signed on with the given user and password.
	 */
	void updateHostComponents(Agent a, String user, String password) {
		if (Math.abs(a.type) != 1)
			throw new IllegalArgumentException("Host components exist only for IBM iSeries agents.");
		ControlCenter.with(a.srcDriver, a.srcUrl, user, password, c -> {
			String schema = a.agentSchema.toUpperCase();
			String command = "CALL PGM(" + schema + "/SQINSTALL) PARM('" + schema + "')";
			try (Statement st = c.createStatement()) {
				st.execute("CALL QSYS.QCMDEXC('" + command.replace("'", "''") + "', "
						+ String.format("%010d.00000", command.length()) + ")");
			}
			return null;
		});
	}

	//=========> Queries and wizards

	static List<String[]> rows(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		List<String[]> rows = new ArrayList<String[]>();
		String[] header = new String[md.getColumnCount()];
		for (int i = 0; i < header.length; i++)
			header[i] = md.getColumnLabel(i + 1);
		rows.add(header);
		while (rs.next()) {
			String[] row = new String[header.length];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getString(i + 1);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Runs the user's SQL as given: a query answers its header and rows, any other statement
	 * {null, {message}} with its update count.
	 */
	static String[][] query(String driver, String url, String user, String password, String sql) {
		return ControlCenter.with(driver, url, user, password, c -> {
			try (Statement st = c.createStatement()) {
				st.setMaxRows(10000);
				if (st.execute(sql)) {
					try (ResultSet rs = st.getResultSet()) {
						List<String[]> rows = rows(rs);
						return rows.toArray(new String[rows.size()][]);
					}
				}
				return new String[][] { null, { st.getUpdateCount() + " row(s) affected." } };
			}
		});
	}

	/**
	 * 102 when the schema holds an agent's control tables, 103 when it exists without them, 100
	 * when it does not exist.
	 */
	static int installState(Sources.Source src, String user, String password, String schema) {
		return ControlCenter.with(src.driver, src.url, user, password, c -> installState(c, schema));
	}

	static int installState(Connection c, String schema) throws SQLException {
		DatabaseMetaData md = c.getMetaData();
		for (String table : new String[] { "sq_workers", "SQ_WORKERS" }) {
			try (ResultSet rs = md.getTables(null, null, table, null)) {
				while (rs.next()) {
					if (schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM")) || schema.equalsIgnoreCase(rs.getString("TABLE_CAT")))
						return 102;
				}
			}
		}
		try (ResultSet rs = md.getSchemas()) {
			while (rs.next()) {
				if (schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM")))
					return 103;
			}
		}
		try (ResultSet rs = md.getCatalogs()) {
			while (rs.next()) {
				if (schema.equalsIgnoreCase(rs.getString("TABLE_CAT")))
					return 103;
			}
		}
		return 100;
	}

	/**
	 * The Oracle database (or container root) first, then its pluggable databases.
	 */
	static OracleInfo[] oracleInfo(Sources.Source src, String user, String password, String schema) {
		return ControlCenter.with(src.driver, src.url, user, password, c -> {
			List<OracleInfo> list = new ArrayList<OracleInfo>();
			OracleInfo root = new OracleInfo();
			root.setInstallState(installState(c, schema));
			root.setSchema(schema);
			boolean cdb;
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT name, cdb FROM v$database")) {
				rs.next();
				root.setName(rs.getString(1));
				cdb = "YES".equals(rs.getString(2));
			}
			list.add(root);
			if (cdb) {
				root.setType(1);
				root.setSchema("C##" + schema);
				try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
						"SELECT name FROM v$pdbs WHERE name <> 'PDB$SEED' ORDER BY name")) {
					while (rs.next()) {
						OracleInfo pdb = new OracleInfo();
						pdb.setName(rs.getString(1));
						pdb.setType(2);
						pdb.setSchema(root.getSchema());
						pdb.setInstallState(root.getInstallState());
						list.add(pdb);
					}
				}
			}
			return list.toArray(new OracleInfo[list.size()]);
		});
	}
}
