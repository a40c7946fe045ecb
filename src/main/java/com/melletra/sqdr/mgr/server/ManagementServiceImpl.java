/*
 * Serves the management RPC calls, turning each into a call on the agent registry and task queue
 * (ControlCenter), on per-agent data (AgentStore) or on log, certificate and connection helpers.
 * Each session-bound call first resolves its session id in an in-memory map that only login fills,
 * and most agent calls then look up the agent's registry row. ControlCenter and AgentStore are
 * built together on first use from the manager home. Failures reach the client as
 * IllegalArgumentException, the one exception the RPC methods declare; fail wraps anything else.
 */
package com.melletra.sqdr.mgr.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.view.client.Range;
import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.CertificateInfo;
import com.melletra.sqdr.mgr.client.Group;
import com.melletra.sqdr.mgr.client.LogRecord;
import com.melletra.sqdr.mgr.client.LogSummary;
import com.melletra.sqdr.mgr.client.ManagementService;
import com.melletra.sqdr.mgr.client.OracleInfo;
import com.melletra.sqdr.mgr.client.Publication;
import com.melletra.sqdr.mgr.client.RemoteJournal;
import com.melletra.sqdr.mgr.client.SessionContext;
import com.melletra.sqdr.mgr.client.StartupOption;
import com.melletra.sqdr.mgr.client.Statistic;
import com.melletra.sqdr.mgr.client.Status;
import com.melletra.sqdr.mgr.client.Subscription;
import com.melletra.sqdr.mgr.client.Table;
import com.melletra.sqdr.mgr.client.WorkerDetail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The RPC servlet behind ManagementService. Arguments are read in the positions the client sends
 * them, which often differ from the parameter names of the interface.
 */
public class ManagementServiceImpl extends RemoteServiceServlet implements ManagementService {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared empty result that LogTail returns when the requested log file does not exist.
	 */
	static final LogRecord[] LOG_RECORD_TEMPLATE = new LogRecord[0];

	static final String VERSION = "1.0";

	static final String PROPERTIES = "sqagent.properties";

	/**
	 * Session id to per-user state, filled by login; every access locks the map itself.
	 */
	private final Map<String, UserContext> sessions = new HashMap<String, UserContext>();

	private File home;

	private ControlCenter controlCenter;

	private AgentStore store;

	public ManagementServiceImpl() {
	}

	/**
	 * For a manager home given directly rather than by the sqdr.home system property.
	 */
	public ManagementServiceImpl(File home) {
		this.home = home;
	}

	/**
	 * Synchronized on the servlet, so concurrent first calls build a single ControlCenter and
	 * AgentStore. The home comes from the constructor if given, otherwise from sqdr.home, and
	 * blank counts as unset.
	 */
	synchronized ControlCenter cc() {
		if (controlCenter == null) {
			if (home == null) {
				String dir = System.getProperty("sqdr.home");
				if (dir == null || dir.trim().length() == 0)
					throw new IllegalArgumentException("The manager home (system property sqdr.home) is not set");
				home = new File(dir);
			}
			controlCenter = new ControlCenter(home);
			// The store is built straight after its ControlCenter, so a non-null controlCenter
			// always means a ready store.
			store = new AgentStore(controlCenter, this);
		}
		return controlCenter;
	}

	AgentStore store() {
		// Called only for its side effect; without it store would still be null before the first
		// cc() call.
		cc();
		return store;
	}

	/**
	 * The folder that the web app serves as downloads/: the file names the client opens are
	 * written here.
	 */
	File downloads() {
		File dir;
		// getServletContext goes through the servlet config, which is null when the servlet was
		// built directly rather than started by a container; getRealPath is null when the web app
		// is not unpacked to disk, and then the home's downloads folder is used.
		if (getServletConfig() != null && getServletContext().getRealPath("/downloads") != null)
			dir = new File(getServletContext().getRealPath("/downloads"));
		else
			dir = new File(cc().getHome(), "downloads");
		// mkdirs returns false for a folder that already exists; its result is not needed.
		dir.mkdirs();
		return dir;
	}

	UserContext context(String sessionId) {
		UserContext uc;
		synchronized (sessions) {
			// The lock covers only the lookup; the UserContext is used outside it.
			uc = sessionId == null ? null : sessions.get(sessionId);
		}
		if (uc == null)
			throw new IllegalArgumentException("The session is not valid; please log in again.");
		return uc;
	}

	/**
	 * Checks the session and answers the registry row of the agent the client names.
	 */
	ControlCenter.Agent agent(String sessionId, AgentInfo agent) {
		// Only the session check matters here; the returned context is not used.
		context(sessionId);
		return cc().getAgent(agent.getId());
	}

	/**
	 * An IllegalArgumentException passes through unchanged; anything else is wrapped with its
	 * message, or with toString when the message is null (a bare NullPointerException reads
	 * "java.lang.NullPointerException"), and keeps the original as its cause.
	 */
	static IllegalArgumentException fail(Exception e) {
		if (e instanceof IllegalArgumentException)
			return (IllegalArgumentException) e;
		String msg = e.getMessage();
		return new IllegalArgumentException(msg == null ? e.toString() : msg, e);
	}

	//=========> Session Management

	@Override
	public SessionContext login(String username, String password) throws IllegalArgumentException {
		// Checks the credentials by connecting to the control database with them; the callback
		// does nothing and the result is discarded, so if this call throws, no session is created.
		ControlCenter.with(cc().getDriver(), cc().getUrl(), username, password, c -> null);
		SessionContext session = new SessionContext();
		session.setSessionId(UUID.randomUUID().toString());
		session.setUser(username);
		String server;
		try {
			// UnknownHostException is an IOException, so a host whose name cannot be resolved
			// reports "localhost".
			server = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e) {
			server = "localhost";
		}
		session.setServer(server);
		session.setVersion(VERSION);
		UserContext uc = new UserContext();
		uc.setSession(session);
		// The password stays in the session context alongside the session.
		uc.setPassword(password);
		synchronized (sessions) {
			sessions.put(session.getSessionId(), uc);
		}
		return session;
	}

	@Override
	public SessionContext validateSession(String sessionId) throws IllegalArgumentException {
		return context(sessionId).getSession();
	}

	//=========> Agents and tasks

	@Override
	public AgentInfo[] getAgents(String sessionId) throws IllegalArgumentException {
		context(sessionId);
		return cc().getAgents();
	}

	@Override
	public Status[] getTaskHistory(String sessionId) throws IllegalArgumentException {
		UserContext uc = context(sessionId);
		return cc().getTaskHistory(uc);
	}

	/**
	 * Skips null entries and adds up what queueTask returns for each agent, tagging each task with
	 * the session's user; an empty array queues nothing and answers 0.
	 */
	private int queue(String sessionId, String task, AgentInfo[] agents, String options) {
		UserContext uc = context(sessionId);
		int count = 0;
		for (AgentInfo agent : agents) {
			if (agent == null)
				continue;
			count += cc().queueTask(task, agent, options, uc.getSession().getUser());
		}
		return count;
	}

	@Override
	public int startAgent(String sessionId, AgentInfo[] agents) throws IllegalArgumentException {
		return queue(sessionId, ControlCenter.START, agents, null);
	}

	@Override
	public int stopAgent(String sessionId, AgentInfo[] agents) throws IllegalArgumentException {
		return queue(sessionId, ControlCenter.STOP, agents, null);
	}

	@Override
	public int disableAgent(String sessionId, AgentInfo[] agents) throws IllegalArgumentException {
		return queue(sessionId, ControlCenter.DISABLE, agents, null);
	}

	@Override
	public int quiesceAgent(String sessionId, AgentInfo agent) throws IllegalArgumentException {
		return queue(sessionId, ControlCenter.QUIESCE, new AgentInfo[] { agent }, null);
	}

	@Override
	public int setStartupMode(String sessionId, AgentInfo agent, StartupOption startupOption) throws IllegalArgumentException {
		// Builds "MODE" or "MODE;" plus the back-start time in Timestamp.toString form (yyyy-mm-dd
		// hh:mm:ss.f...).
		String options = startupOption.getMode().name();
		if (startupOption.getBackStart() != null)
			options += ";" + new Timestamp(startupOption.getBackStart().getTime());
		return queue(sessionId, ControlCenter.STARTMODE, new AgentInfo[] { agent }, options);
	}

	@Override
	public int deleteAgent(AgentInfo[] agents, String sessionId) throws IllegalArgumentException {
		// The agents come first in this signature; the session is checked once, before any delete.
		context(sessionId);
		int count = 0;
		for (AgentInfo agent : agents) {
			if (agent != null)
				count += cc().deleteAgent(agent.getId());
		}
		return count;
	}

	/**
	 * The dialog sends the IBM i user id and password (not a host name and components): the host
	 * components are installed through the agent's schema with those credentials.
	 */
	@Override
	public void updateHostComponents(String sessionId, AgentInfo agent, String user, String password) throws IllegalArgumentException {
		// agent() checks the session and supplies the registry row that the store uses.
		store().updateHostComponents(agent(sessionId, agent), user, password);
	}

	//=========> Workers

	@Override
	public WorkerDetail[] getWorkerDetail(AgentInfo agent, String sessionId) throws IllegalArgumentException {
		return store().getWorkerDetail(agent(sessionId, agent));
	}

	@Override
	public int offlineWorker(AgentInfo agent, String sessionId, String[] threads) throws IllegalArgumentException {
		// Only the status text and flag separate this from the standby call below, which returns
		// the same count as a string.
		return store().setWorkerStatus(agent(sessionId, agent), threads, "Offline", false);
	}

	@Override
	public String setWorkerStandbyMode(AgentInfo agent, String sessionId, String[] threads) throws IllegalArgumentException {
		return String.valueOf(store().setWorkerStatus(agent(sessionId, agent), threads, "Standby", true));
	}

	@Override
	public String getWorkerMetadata(AgentInfo agent, String sessionId, String[] threads, long timestamp) {
		// The timestamp argument is not passed on.
		return store().getWorkerMetadata(agent(sessionId, agent), threads);
	}

	//=========> Subscriptions

	@Override
	public Subscription[] getSubscriptions(AgentInfo agent, String sessionId, Range range, boolean includeInternal, String orderBy,
			Group group, String schema, String table) throws IllegalArgumentException {
		return store().getSubscriptions(agent(sessionId, agent), range, includeInternal, orderBy, group, schema, table);
	}

	@Override
	public Group[] getGroups(AgentInfo agent, String sessionId, boolean includeInternal) throws IllegalArgumentException {
		return store().getGroups(agent(sessionId, agent), includeInternal);
	}

	@Override
	public int deleteSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeInternal, Group group,
			String schema, String table) throws IllegalArgumentException {
		// Delete, online and offline share changeSubscriptions and differ only in the last
		// argument: null here, 1 and 8 below.
		return store().changeSubscriptions(agent(sessionId, agent), subscriptions, includeInternal, group, schema, table, null);
	}

	@Override
	public int onlineSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeInternal, Group group,
			String schema, String table) throws IllegalArgumentException {
		return store().changeSubscriptions(agent(sessionId, agent), subscriptions, includeInternal, group, schema, table, 1);
	}

	@Override
	public int offlineSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeInternal, Group group,
			String schema, String table) throws IllegalArgumentException {
		return store().changeSubscriptions(agent(sessionId, agent), subscriptions, includeInternal, group, schema, table, 8);
	}

	@Override
	public int deleteGroup(AgentInfo agent, String sessionId, Group[] groups) throws IllegalArgumentException {
		return store().deleteGroups(agent(sessionId, agent), groups);
	}

	@Override
	public String getSubscriptionMetadata(AgentInfo agent, String sessionId, Subscription[] subscriptions, long timestamp,
			boolean includeInternal, Group group, String schema, String table) {
		return store().getSubscriptionMetadata(agent(sessionId, agent), subscriptions, includeInternal, group, schema, table);
	}

	@Override
	public String validateMetaData(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeInternal, Group group,
			String schema, String table, boolean alter) throws IllegalArgumentException {
		// The last two flags: alter as the caller sends it and false; forceNewGeneration below
		// passes true for both.
		return store().validate(agent(sessionId, agent), subscriptions, includeInternal, group, schema, table, alter, false);
	}

	@Override
	public String forceNewGeneration(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeInternal, Group group,
			String schema, String table) throws IllegalArgumentException {
		return store().validate(agent(sessionId, agent), subscriptions, includeInternal, group, schema, table, true, true);
	}

	//=========> Publications

	@Override
	public Publication[] getPublications(AgentInfo agent, String sessionId, Range range, String schema, String table, String orderBy, int state) {
		return store().getPublications(agent(sessionId, agent), range, schema, table, orderBy, state);
	}

	@Override
	public int deletePublication(AgentInfo agent, String sessionId, Publication[] publications, String schema, String table, int state)
			throws IllegalArgumentException {
		return store().deletePublications(agent(sessionId, agent), publications, schema, table, state);
	}

	@Override
	public String getPublicationMetadata(AgentInfo agent, String sessionId, Publication[] publications, long timestamp, String schema,
			String table, int state) {
		return store().getPublicationMetadata(agent(sessionId, agent), publications, schema, table, state);
	}

	@Override
	public void validatePowerUser(AgentInfo agent, String sessionId) throws IllegalArgumentException {
		UserContext uc = context(sessionId);
		// Power credentials are kept per agent id inside the session, so signing in for one agent
		// does not cover another.
		if (uc.getPowerCredential(agent.getId()) == null)
			throw new IllegalArgumentException("No privileged user is signed in for " + agent.getName());
	}

	@Override
	public void loginPowerUser(AgentInfo agent, String sessionId, String userName, String password) throws IllegalArgumentException {
		ControlCenter.Agent a = agent(sessionId, agent);
		// The credentials are checked against the agent's source database before they are stored.
		ControlCenter.with(a.srcDriver, a.srcUrl, userName, password, c -> null);
		context(sessionId).setPowerCredential(agent.getId(), new PowerCredential(userName, password));
	}

	@Override
	public Table[] getPublicationCandidates(AgentInfo agent, String sessionId, String unused, String schema, String table, String journal)
			throws IllegalArgumentException {
		// The third argument is not used; the power credential is null if loginPowerUser was not
		// called for this agent in this session.
		return store().getPublicationCandidates(agent(sessionId, agent), context(sessionId).getPowerCredential(agent.getId()), schema,
				table, journal);
	}

	@Override
	public String addPublication(AgentInfo agent, String sessionId, Table[] tables, boolean grant, int script) throws IllegalArgumentException {
		ControlCenter.Agent a = agent(sessionId, agent);
		// A null list means the tables come from the uploaded file; takeUpload removes them and
		// throws if none were uploaded.
		if (tables == null)
			tables = FileUploadServlet.takeUpload(sessionId);
		// The script argument becomes a boolean: only 1 counts as true.
		return store().addPublications(a, context(sessionId).getPowerCredential(agent.getId()), tables, grant, script == 1);
	}

	//=========> Statistics

	@Override
	public Statistic[] getStatistics(AgentInfo agent, String sessionId, String component, String statname, Range range, String orderBy)
			throws IllegalArgumentException {
		return store().getStatistics(agent(sessionId, agent), component, statname, range, orderBy);
	}

	//=========> Configuration and logs

	@Override
	public String[][] getProperties(AgentInfo agent, String sessionId) throws IllegalArgumentException {
		context(sessionId);
		File file = new File(cc().agentFolder(agent), PROPERTIES);
		Properties p = ControlCenter.load(file);
		// Names are sorted case-insensitively, so "b", "A", "C" come back as "A", "b", "C", each
		// row being {name, value}.
		List<String> names = new ArrayList<String>(p.stringPropertyNames());
		java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		String[][] rows = new String[names.size()][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new String[] { names.get(i), p.getProperty(names.get(i)) };
		return rows;
	}

	@Override
	public void setProperties(AgentInfo agent, String sessionId, String[][] properties) throws IllegalArgumentException {
		UserContext uc = context(sessionId);
		File file = new File(cc().agentFolder(agent), PROPERTIES);
		// The file is rebuilt only from the rows sent, so a property left out of the array is not
		// kept.
		Properties p = new Properties();
		for (String[] row : properties) {
			// Rows with fewer than two cells or a blank name are skipped; names are trimmed, a
			// null value is stored as "", and a later duplicate name overrides an earlier one.
			if (row != null && row.length > 1 && row[0] != null && row[0].trim().length() > 0)
				p.setProperty(row[0].trim(), row[1] == null ? "" : row[1]);
		}
		ControlCenter.store(p, file);
		// After the save, a START task is queued when the client's agent type is nonzero and the
		// registry row has type above 0 and state 1.
		if (agent.getType() != 0) {
			ControlCenter.Agent a = cc().getAgent(agent.getId());
			if (a.type > 0 && a.state == 1)
				cc().queueTask(ControlCenter.START, agent, null, uc.getSession().getUser());
		}
	}

	@Override
	public LogSummary readLogFile(AgentInfo agent, String sessionId, String fileName) throws IllegalArgumentException {
		UserContext uc = context(sessionId);
		// Only the last path element of the requested name is used, so "logs/sqagent.log" reads
		// "sqagent.log" directly in the agent's folder.
		File file = new File(cc().agentFolder(agent), new File(fileName).getName());
		try {
			return LogTail.read(uc, file);
		}
		catch (IOException e) {
			throw fail(e);
		}
	}

	@Override
	public String[] sendsLogs(String sessionId, AgentInfo agent, String ftpUser, String ftpPassword, String ftpServer)
			throws IllegalArgumentException {
		context(sessionId);
		// The client's AgentInfo goes to the store as is, without a registry lookup.
		return store().sendLogs(agent, ftpUser, ftpPassword, ftpServer);
	}

	@Override
	public String[] savesLogs(String sessionId, AgentInfo agent) throws IllegalArgumentException {
		context(sessionId);
		return store().saveLogs(agent);
	}

	//=========> Remote journals

	@Override
	public String[][] getJournals(AgentInfo agent, String sessionId) throws IllegalArgumentException {
		return store().getJournals(agent(sessionId, agent));
	}

	@Override
	public RemoteJournal[] getRemoteJournals(AgentInfo agent, String sessionId, String library, String journal) throws IllegalArgumentException {
		return store().getRemoteJournals(agent(sessionId, agent), library, journal);
	}

	@Override
	public RemoteJournal[] getConfiguredRemoteJournals(AgentInfo agent, String sessionId) throws IllegalArgumentException {
		return store().getConfiguredRemoteJournals(agent(sessionId, agent));
	}

	@Override
	public void configureRemoteJournal(AgentInfo agent, String sessionId, RemoteJournal remoteJournal) throws IllegalArgumentException {
		store().configureRemoteJournal(agent(sessionId, agent), remoteJournal);
	}

	@Override
	public String setJournalTimestamp(AgentInfo agent, String sessionId, String[] journals, String timestamp) throws IllegalArgumentException {
		// Every call fails with this message, whatever the arguments.
		throw new IllegalArgumentException("Setting a journal timestamp is not supported");
	}

	//=========> Query and certificates

	@Override
	public String[][] runQuery(AgentInfo agent, boolean controlDb, String sessionId, String driver, String url, String user,
			String password, String sql) throws IllegalArgumentException {
		// With an agent, the caller's connection arguments are replaced by the registry row: the
		// agent's own control connection when controlDb is set or the agent type is 0, otherwise
		// its source connection; with no agent they are used exactly as sent.
		context(sessionId);
		if (agent != null) {
			ControlCenter.Agent a = agent(sessionId, agent);
			if (controlDb || a.type == 0) {
				driver = a.agentDriver;
				url = a.agentUrl;
				user = a.agentUser;
				password = a.agentPassword;
			}
			else {
				driver = a.srcDriver;
				url = a.srcUrl;
				user = a.srcUser;
				password = a.srcPassword;
			}
		}
		return AgentStore.query(driver, url, user, password, sql);
	}

	@Override
	public CertificateInfo[] getCertificates(String sessionId) throws IllegalArgumentException {
		context(sessionId);
		try {
			return CertificateManager.getCertificates();
		}
		catch (Exception e) {
			throw fail(e);
		}
	}

	@Override
	public void saveCertificate(String sessionId, CertificateInfo certificate) throws IllegalArgumentException {
		context(sessionId);
		try {
			CertificateManager.addCertificate(certificate.getAlias(), certificate.getCertString());
		}
		catch (Exception e) {
			throw fail(e);
		}
	}

	@Override
	public void deleteCertificates(String sessionId, CertificateInfo[] certificates) throws IllegalArgumentException {
		context(sessionId);
		try {
			// Deletes one at a time; if one fails, those before it stay deleted and later ones are
			// not tried.
			for (CertificateInfo certificate : certificates) {
				if (certificate != null)
					CertificateManager.deleteCertificate(certificate.getAlias());
			}
		}
		catch (Exception e) {
			throw fail(e);
		}
	}

	//=========> Control databases and maintenance

	@Override
	public String[] getExistingControlDatabases(String sessionId) throws IllegalArgumentException {
		context(sessionId);
		// The flag picks between databases already in use (true) and unused ones (false).
		return cc().getControlDatabases(true);
	}

	@Override
	public String[] getUnusedControlDatabases(String sessionId) throws IllegalArgumentException {
		context(sessionId);
		return cc().getControlDatabases(false);
	}

	@Override
	public String[][] getUnusedControlSchemas(String sessionId, String controlDatabase) throws IllegalArgumentException {
		context(sessionId);
		return cc().getUnusedControlSchemas(controlDatabase);
	}

	/**
	 * A bare name drops that unused database; "database;schema" hands the schema drop to the
	 * Launch Agent.
	 */
	@Override
	public String deleteUnusedControlDatabase(String sessionId, String name) throws IllegalArgumentException {
		UserContext uc = context(sessionId);
		// Splits at the first semicolon and trims both sides, so "DB1 ; SCH1" drops schema "SCH1"
		// of "DB1", recorded under the session's user.
		int split = name.indexOf(';');
		if (split < 0)
			return cc().dropControlDatabase(name.trim());
		return cc().dropControlSchema(name.substring(0, split).trim(), name.substring(split + 1).trim(), uc.getSession().getUser());
	}

	@Override
	public void exportMetadata(AgentInfo agent, String sessionId) throws IllegalArgumentException {
		store().exportMetadata(agent(sessionId, agent));
	}

	/**
	 * The third argument is an option mask: nonzero dumps into the agent's folder, 0 into the
	 * control database server's folder.
	 */
	@Override
	public void generateDump(AgentInfo agent, String sessionId, int options) throws IllegalArgumentException {
		// The option mask is queued as text with a DUMP task; the count that queue returns is
		// dropped.
		queue(sessionId, ControlCenter.DUMP, new AgentInfo[] { agent }, String.valueOf(options));
	}

	//=========> Add-agent wizards

	@Override
	public int verifyUDBConnectionInfo(String database, String host, String port, String schema, String user, String password,
			boolean secure) throws IllegalArgumentException {
		// The wizard verify calls take no session id; each builds a source description and asks
		// AgentStore for the install state of the schema.
		return AgentStore.installState(Sources.udb(host, port, database, secure), user, password, schema);
	}

	@Override
	public int verifyMsSqlConnectionInfo(String database, String host, String port, String schema, String user, String password,
			boolean changeDataCapture) throws IllegalArgumentException {
		// The changeDataCapture flag is not passed on; the user name goes into the source
		// description as well as the login.
		return AgentStore.installState(Sources.msSql(host, port, database, user), user, password, schema);
	}

	@Override
	public int verifyInformixConnectionInfo(String server, String database, String host, String port, String schema, String user,
			String password) throws IllegalArgumentException {
		// The server is attached to the database name, so database "stores" and server "ol1"
		// become "stores:INFORMIXSERVER=ol1".
		return AgentStore.installState(Sources.informix(host, port, database + ":INFORMIXSERVER=" + server), user, password, schema);
	}

	@Override
	public int verifyMySQLConnectionInfo(String host, String port, String schema, String user, String password, boolean secure)
			throws IllegalArgumentException {
		// The install state is read first; the binary log check runs afterwards, one at a time
		// across all requests because of the class lock.
		int state = AgentStore.installState(Sources.mySql(host, port, secure), user, password, schema);
		try {
			synchronized (MySqlVerifier.class) {
				MySqlVerifier.verifyLogInterface(host, port, user, password, secure);
			}
		}
		catch (Exception e) {
			// Any failure of the log check becomes this message, even when the install state was
			// read.
			throw new IllegalArgumentException("The binary log cannot be read: " + e.getMessage(), e);
		}
		return state;
	}

	@Override
	public OracleInfo[] verifyOracleConnectionInfo(String sessionId, String database, boolean useServiceName, String host, String port,
			String schema, String user, String password) throws IllegalArgumentException {
		// No session check is made; the answer is Oracle information rather than an install state.
		return AgentStore.oracleInfo(Sources.oracle(host, port, database, useServiceName), user, password, schema);
	}

	@Override
	public int verifyAS400ConnectionInfo(String database, String host, String schema, String user, String password, boolean secure)
			throws IllegalArgumentException {
		return AgentStore.installState(Sources.as400(host, database, secure), user, password, schema);
	}

	@Override
	public int verifyPostgresConnectionInfo(String database, String host, String port, String schema, String user, String password,
			boolean secure) throws IllegalArgumentException {
		return AgentStore.installState(Sources.postgres(host, port, database, secure), user, password, schema);
	}

	@Override
	public void registerRemoteAgent(int agentType, String sessionId, String database, String host, String port, String schema,
			String user, String password, boolean secure) throws IllegalArgumentException {
		context(sessionId);
		// Registering a remote agent passes null for every control-database field and for the
		// property list.
		Sources.Source src = Sources.forType(agentType, host, port, database, user, secure, false);
		cc().addAgent(agentType, database, host, schema, user, password, src, null, null, null, null, null);
	}

	@Override
	public void addLocalAgent(int agentType, String sessionId, String database, String host, String port, String schema, String user,
			String password, int staging, String controlUser, String controlPassword, String controlPort, String[] properties)
			throws IllegalArgumentException {
		context(sessionId);
		// SSL is on only when the flat property array holds "useSSL" with exactly the value
		// "true".
		Sources.Source src = Sources.forType(agentType, host, port, database, user, "true".equals(find(properties, "useSSL")), false);
		cc().addAgent(agentType, database, host, schema, user, password, src, controlUser, controlPassword, controlPort,
				find(properties, "controlDB"), properties);
	}

	@Override
	public void addLocalAS400Agent(String sessionId, String database, String host, String port, String schema, String user,
			String password, int staging, String controlUser, String controlPassword, String controlPort, String agentUser,
			String agentPassword, String ownerUser, String ownerPassword, String[] properties) throws IllegalArgumentException {
		context(sessionId);
		Sources.Source src = Sources.as400(host, database, "true".equals(find(properties, "useSSL")));
		// The agent type is fixed at 1; of the credentials taken here, only the source user and
		// password and the control user and password reach addAgent.
		cc().addAgent(1, database, host, schema, user, password, src, controlUser, controlPassword, controlPort,
				find(properties, "controlDB"), properties);
	}

	@Override
	public void addLocalOracleAgent(String sessionId, String database, boolean useServiceName, String host, String port, String schema,
			String user, String password, int journalStart, String controlUser, String controlPassword, String controlPort,
			String agentUser, String agentPassword, String[] properties, OracleInfo primary, OracleInfo standby)
			throws IllegalArgumentException {
		context(sessionId);
		// When the primary's type is 2, its name replaces the given database and the service-name
		// form is forced on.
		String db = primary != null && primary.getType() == 2 ? primary.getName() : database;
		Sources.Source src = Sources.oracle(host, port, db, useServiceName || (primary != null && primary.getType() == 2));
		cc().addAgent(6, db, host, schema, user, password, src, controlUser, controlPassword, controlPort,
				find(properties, "controlDB"), properties);
	}

	/**
	 * The value of a name in the wizards' flat name/value array, or null.
	 */
	static String find(String[] properties, String name) {
		// Reads name/value pairs at even/odd positions and returns the first match; i + 1 < length
		// ignores an unpaired last name, so ["controlDB"] gives null, and a null array also gives
		// null.
		for (int i = 0; properties != null && i + 1 < properties.length; i += 2) {
			if (name.equals(properties[i]))
				return properties[i + 1];
		}
		return null;
	}
}
