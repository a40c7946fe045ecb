/*
 * Declares the asynchronous, client-side form of the management RPC service that the GWT client
 * calls to reach the server. Each method returns void at once and delivers its outcome later
 * through the trailing AsyncCallback. onSuccess receives a value of the callback's type argument,
 * and onFailure receives any error. Under GWT RPC rules each method here must match one in
 * ManagementService with the same leading parameters, and the callback's type argument must equal
 * that method's return type, boxed, or Void for a void method. Most calls carry a session id
 * string, and many also carry an AgentInfo that picks the agent to act on.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.Range;

/**
 * The async counterpart of <code>ManagementService</code>.
 */
public interface ManagementServiceAsync {
	/**
	 * None of the verify*ConnectionInfo methods take a session id; each sends the raw connection
	 * fields, password included. Each reports an Integer result, except the Oracle variant, which
	 * returns an OracleInfo array.
	 */
	void verifyUDBConnectionInfo(String host, String port, String database, String user, String password, String schema, boolean useSSL, 
			AsyncCallback<Integer> callback);
	/**
	 * validateSession sends an existing session id and login sends a user name and password; both
	 * hand back a SessionContext through the callback.
	 */
	void validateSession(String sessionId, AsyncCallback<SessionContext> callback);
	void login(String userName, String password, AsyncCallback<SessionContext> callback);
	void getAgents(String sessionId, AsyncCallback<AgentInfo[]> callback);
	/**
	 * Range is GWT's paging window of start index and length, so getPublications, getSubscriptions
	 * and getStatistics each ask for one page of rows together with a sort column; only
	 * getPublications passes its sort order as an int.
	 */
	void getPublications(AgentInfo agent, String sessionId, Range range, String sortColumn, 
						String database, String schema, int sortOrder,
						AsyncCallback<Publication[]> callback);
	void getSubscriptions(AgentInfo agent, String sessionId, Range range, boolean force, String sortColumn, 
							Group group, String database, String schema, AsyncCallback<Subscription[]> callback);
	void getWorkerDetail(AgentInfo agent, String sessionId, AsyncCallback<WorkerDetail[]> callback);
	/**
	 * addPublication completes with a String, whereas the delete, online, offline, start, stop and
	 * quiesce calls complete with an Integer.
	 */
	void addPublication(AgentInfo agent, String sessionId, Table[] tables, boolean force, int compFactor, AsyncCallback<String> callback);
	/**
	 * The array parameters here and in the other delete and agent calls let one request carry
	 * several selected items at once.
	 */
	void deletePublication(AgentInfo agent, String sessionId, Publication[] publications, String origin, String target, int database, 
			AsyncCallback<Integer> callback);
	void deleteSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean deleteSchemas, Group group, 
			String target, String schema, AsyncCallback<Integer> callback);
	void deleteGroup(AgentInfo agent, String sessionId, Group[] group, AsyncCallback<Integer> callback);
	void onlineSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean caseType, Group group,
					String database, String schema, AsyncCallback<Integer> callback);
	void offlineSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean caseType, Group group,
			String database, String schema, AsyncCallback<Integer> callback);
	void startAgent(String sessionId, AgentInfo[] agents, AsyncCallback<Integer> callback);
	void stopAgent(String sessionId, AgentInfo[] agents, AsyncCallback<Integer> callback);
	void getStatistics(AgentInfo agent, String sessionId, String sortColumn, String filter, 
						Range range, String condition, AsyncCallback<Statistic[]> callback);
	void verifyAS400ConnectionInfo(String host, String port, String username, String password, String library, boolean useSSL, 
			AsyncCallback<Integer> callback);
	/**
	 * registerRemoteAgent and addLocalAgent carry no session id and complete with Void, so success
	 * is signalled only by onSuccess being called, and errors arrive only through onFailure.
	 */
	void registerRemoteAgent(int agentId, String group, String host, String port, String user, String password, 
			String library, String message, boolean useSSL, AsyncCallback<Void> callback);
	void addLocalAgent(int agentId, String group, String host, String port, String user, String password, 
			String library, String message, int logLevel, String logPath, String logName, String smtpHost, 
            String[] notifyTo, AsyncCallback<Void> callback);
	void deleteAgent(AgentInfo[] agent, String sessionId, AsyncCallback<Integer> callback);
	/**
	 * getProperties and setProperties exchange properties as a two-dimensional String array, and
	 * setProperties completes with Void.
	 */
	void getProperties(AgentInfo agent, String sessionId, AsyncCallback<String[][]> callback);
	void readLogFile(AgentInfo agent, String sessionId, String logName, AsyncCallback<LogSummary> callback);
	void setProperties(AgentInfo agent, String sessionId, String[][] values, AsyncCallback<Void> callback);
	void addLocalAS400Agent(String sessionId, String group, String host, String port, String username, String password, 
			String library, int logLevel, String logPath, String logName,
			String smtpHost, String notifyFrom, String journalName, String journalLibrary,
			String initInsert, String[] notifyTo, AsyncCallback<Void> callback);
	/**
	 * getTaskHistory is scoped by session only, not by agent, and returns an array of Status
	 * entries.
	 */
	void getTaskHistory(String sessionId, AsyncCallback<Status[]> callback);
	void getPublicationCandidates(AgentInfo agent, String sessionId, String sortColumn, 
			String database, String schema, String filter,
			AsyncCallback<Table[]> callback);  
	void validatePowerUser(AgentInfo agent, String sessionId, AsyncCallback<Void> callback);
	void loginPowerUser(AgentInfo agent, String sessionId, String userName, String password, AsyncCallback<Void> callback);
	void quiesceAgent(String sessionId, AgentInfo agent, AsyncCallback<Integer> callback);
	void setStartupMode(String sessionId, AgentInfo agent, StartupOption startupOption, AsyncCallback<Integer> callback);
	/**
	 * sendsLogs takes an SMTP host and from and to addresses, while savesLogs takes no mail
	 * settings; both return a String array.
	 */
	void sendsLogs(String sessionId, AgentInfo agent, String smtp, String from, String to, AsyncCallback<String[]> callback);
	void savesLogs(String sessionId, AgentInfo agent, AsyncCallback<String[]> callback);
	void updateHostComponents(String sessionId, AgentInfo agent, String version, String hash, AsyncCallback<Void> callback);
	/**
	 * The final modifiers on these parameters have no effect in an interface declaration and bind
	 * neither implementations nor callers.
	 */
	void getGroups(final AgentInfo agent, final String sessionId, final boolean merge, final AsyncCallback<Group[]> callback);
	void getJournals(AgentInfo agent, String sessionId, AsyncCallback<String[][]> callback);
	void getRemoteJournals(AgentInfo agent, String sessionId, String hostName, String userName, AsyncCallback<RemoteJournal[]> callback);
	void getConfiguredRemoteJournals(AgentInfo agent, String sessionId, AsyncCallback<RemoteJournal[]> callback);
	void configureRemoteJournal(AgentInfo agent, String sessionId, RemoteJournal remoteJournal, AsyncCallback<Void> callback);
	void setJournalTimestamp(AgentInfo agent, String sessionId, String[] timestamps, String groupName, AsyncCallback<String> callback);
	void setWorkerStandbyMode(AgentInfo agent, String sessionId, String[] spec, AsyncCallback<String> callback);
	void verifyMsSqlConnectionInfo(String host, String port, String username, String password, String database, String message, boolean useSSL, 
			AsyncCallback<Integer> callback);
	void verifyOracleConnectionInfo(String host, String port, boolean remote, String sid, String username, String password, String message, String phone, 
			AsyncCallback<OracleInfo[]> callback);
	/**
	 * The source and target OracleInfo parameters share their type with the entries returned by
	 * verifyOracleConnectionInfo.
	 */
	void addLocalOracleAgent(String sessionId, String group, boolean remote, String host, String port, String username, String password, 
			String database, int logLevel, String logPath, String logName,
			String smtpHost, String notifyFrom, String comment, String[] notifyTo,
			OracleInfo source, OracleInfo target, AsyncCallback<Void> callback);
	void disableAgent(String sessionId,AgentInfo[] agent, AsyncCallback<Integer> callback);
	/**
	 * runQuery returns its rows as a String[][] table of plain strings rather than a typed array,
	 * and it takes its sort order as a String.
	 */
	void runQuery(AgentInfo agent, boolean update, String sessionId, String sortColumn, String database, String schema, 
			String filter, String sortOrder, AsyncCallback<String[][]> callback);
	void getCertificates(String sessionId, AsyncCallback<CertificateInfo[]> callback);
	void saveCertificate(String sessionId, CertificateInfo certificate, AsyncCallback<Void> callback);
	void deleteCertificates(String sessionId, CertificateInfo[] certificate, AsyncCallback<Void> callback);
	void offlineWorker(AgentInfo agent, String sessionId, String[] name, AsyncCallback<Integer> callback);
	void verifyInformixConnectionInfo(String host, String port, String server, String username, String password, String database, String message, 
			AsyncCallback<Integer> callback);
	void verifyMySQLConnectionInfo(String host, String port, String username, String password, String database, boolean useSSL, 
			AsyncCallback<Integer> callback);
	/**
	 * The three get*Metadata calls each take a long timestamp alongside the selected workers,
	 * subscriptions or publications, and each returns a single String.
	 */
	void getWorkerMetadata(AgentInfo agent, String sessionId, String[] name, long timestamp, AsyncCallback<String> callback);
	void getSubscriptionMetadata(AgentInfo agent, String sessionId, Subscription[] subscriptions, long timestamp,
			boolean caseType, Group group, String database, String schema, AsyncCallback<String> callback);
	void getPublicationMetadata(AgentInfo agent, String sessionId, Publication[] publications, long timestamp,
			String database, String schema, int target, AsyncCallback<String> callback);
	/**
	 * The control-database calls are scoped by session only; getUnusedControlSchemas narrows the
	 * lookup to one database and returns a String[][].
	 */
	void getExistingControlDatabases(String sessionId, AsyncCallback<String[]> callback);
	void getUnusedControlDatabases(String sessionId, AsyncCallback<String[]> callback);
	void getUnusedControlSchemas(String sessionId, String database, 
			AsyncCallback<String[][]> callback);
	void deleteUnusedControlDatabase(String sessionId, String schema, 
			AsyncCallback<String> callback);
	void validateMetaData(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean caseType,
			Group group, String database, String schema, boolean upperCase, AsyncCallback<String> callback);
	void forceNewGeneration(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean caseType,
			Group group, String database, String schema, AsyncCallback<String> callback);
	/**
	 * exportMetadata and generateDump complete with Void, so the caller learns only whether the
	 * call succeeded or failed.
	 */
	void exportMetadata(AgentInfo agent, String sessionId, AsyncCallback<Void> callback);
	void generateDump(AgentInfo agent, String sessionId, int target, AsyncCallback<Void> callback);
	void verifyPostgresConnectionInfo(String host,
			String port, String username, String password, String database,
			String message, boolean useSSL, AsyncCallback<Integer> callback);
}
