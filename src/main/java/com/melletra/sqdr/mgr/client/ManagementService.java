package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.google.gwt.view.client.Range;

/**
 * The SQDR Manager service
 * 
 */
@RemoteServiceRelativePath("mgmnt")
public interface ManagementService extends RemoteService {
	
	/**
	 * Checks if a the specified connection information is valid
	 * 
	 * @param host IP or hostname of the system to connect to
	 * @param port Port Number of the database, will use "0" as default
	 * @param database database name or node id
	 * @param user user to use to find the metadata
	 * @param password User's password
	 * @param schema Server and Schema in the format: server[:port]/[schema]
	 * @param secure True for a secure connection
	 * @return The DRDA/MySQL agent port possible values are:
	 *          <ul>
	 * 		        <li>0 = no port detected</li>
	 * 		        <li>5000</li>
	 * 		        <li>5099</li>
	 *	        </ul>
	 *
	 *         if secure = true, the secure port should always be port value + 10 (5010 or 5109)
	 */
	int verifyUDBConnectionInfo(String host, String port, String database, String user, String password, String schema, boolean secure) throws IllegalArgumentException;

	/**
	 * Checks if a the specified connection information is valid
	 * 
	 * @param host IP or hostname of the system to connect to
	 * @param port Port Number of the database, will use "0" as default
	 * @param database database name
	 * @param user user to use to find the metadata
	 * @param password User's password
	 * @param instance SQL Server instance
     * @param secure True for a secure connection
	 */
	int verifyMsSqlConnectionInfo(String host, String port, String database, String user, String password, String instance, boolean secure) throws IllegalArgumentException;
	
	/**
	 * Checks if a the specified connection information is valid
	 * 
	 * @param host IP or hostname of the system to connect to
	 * @param port Port Number of the database, will use "0" as default
	 * @param database database name
	 * @param server the GBASE server
	 * @param user user to use to find the metadata
	 * @param password Users password
	 * @param locale The locale to use
	 * @return DRDA agent port values can be:
	 *          <ul>
	 * 		        <li>0 = no port detected</li>
	 * 		        <li>5000</li>
	 * 		        <li>5099</li>
	 *	        </ul>
	 */
	int verifyInformixConnectionInfo(String host, String port, String database, String server, String user, String password, String locale) throws IllegalArgumentException;

	/**
	 * Checks if a the specified connection information is valid
	 * 
	 * @param host IP or hostname of the system to connect to
	 * @param port Port Number of the database
	 * @param database database name
	 * @param user user to use to find the metadata
	 * @param password Users password
	 * @param secure if true, test the DRDA secure port also.
	 * @return DRDA agent port values can be:
	 *          <ul>
	 * 		        <li>0 = no port detected</li>
	 * 		        <li>5000</li>
	 * 		        <li>5099</li>
	 *	        </ul>
	 *          if secure, the secure port is always the DRDA port value + 10 (5010, 5109)
	 */
	int verifyMySQLConnectionInfo(String host, String port, String database, String user, String password, boolean secure) throws IllegalArgumentException;	
	
	/**
	 * @param user user to use to find the metadata
	 * @param password Users password
	 * @param useServiceName if true, service Name is in use and must map to a valid tnsnames.ora
	 * 		  entry, otherwise sid, host, schema, primary instance is used to connect.
	 * @param host IP or hostname of the system to connect to
	 * @param port Port Number of the listener
	 * @param sid the Oracle SID to use
	 * @param schema Schema to use
	 * @param instance the Oracle RAC instance to use
	 * 
	 * return the available instances
	 */
	OracleInfo[] verifyOracleConnectionInfo(String user, String password, boolean useServiceName, String host,
			String port, String sid, String schema, String instance) throws IllegalArgumentException;
	
	/**
	 * Checks if a the specified connection information is valid
	 * 
	 * @param host IP or hostname of the system to connect to
	 * @param user user to use to find the metadata
	 * @param password Users password
	 * @param schema schema name
	 * @param library library name
	 * @param secure True for a secure connection
	 * @return DRDA agent port values can be:
	 *          <ul>
	 * 		        <li>0 = no port detected</li>
	 * 		        <li>5000</li>
	 * 		        <li>5099</li>
	 *	        </ul>
	 *         if secure = true, the secure port should always be port value + 10 (5010 or 5109)
	 */
	int verifyAS400ConnectionInfo(String host, String user, String password, String schema, String library, boolean secure) throws IllegalArgumentException;
	
	int verifyPostgresConnectionInfo(String host, String port, String database, String user, String password, String schema, boolean secure) throws IllegalArgumentException;
	
	//=========> Session Management
	
	/**
	 * Attempt to validate a session based on the sessionId (cookie)
	 * 
	 * @param sessionId the session ID that was stored in the HttpSession
	 * @return a SessionContext will be populated for a valid session
	 * 
	 * @throws IllegalArgumentException if the sessionId is not valid
	 */
	SessionContext validateSession(String sessionId) throws IllegalArgumentException;
	
	/**
	 * Login to the SQDR Management console
	 * 
	 * @param username the manager user name
	 * @param password the given password
	 * @return A SessionContext with a sessionId (cookie) will be returned 
	 * 		  if the username/password are correct, otherwise
	 * 		  throw a IllegalArgumentException with the error message.
	 * @throws IllegalArgumentException
	 */
	SessionContext login(String username, String password) throws IllegalArgumentException;
	
	//=========> Read Queries
	
	AgentInfo[] getAgents(String sessionId) throws IllegalArgumentException;
	
	Status[] getTaskHistory(String sessionId) throws IllegalArgumentException;
	
	/**
	 * The range asks for one page of publications rather than the whole set.
	 */
	Publication[] getPublications(AgentInfo agent, String sessionId, Range range, String statusFilter, String library, String table, int type) throws IllegalArgumentException;
	
	WorkerDetail[] getWorkerDetail(AgentInfo agent, String sessionId) throws IllegalArgumentException;
	
	Subscription[] getSubscriptions(AgentInfo agent, String sessionId, Range range, boolean includeDisabled, String statusFilter, Group group, String remoteAgent, String publisherLibrary) throws IllegalArgumentException;
	
	Group[] getGroups(AgentInfo agent, String sessionId, boolean allConnected) throws IllegalArgumentException;
	
	/**
	 * Rows come back as [library, journal] pairs; a null result means no journals.
	 */
	String[][] getJournals(AgentInfo agent, String sessionId) throws IllegalArgumentException;
	
	Table[] getPublicationCandidates(AgentInfo agent, String sessionId, String sourceLibrary, String targetCatalog, String targetSchema, String tableFilter) throws IllegalArgumentException;
	
	Statistic[] getStatistics(AgentInfo agent, String sessionId, String library, String hostGroup, Range range, String threads) throws IllegalArgumentException;
	
	String[][] getProperties(AgentInfo agent, String sessionId) throws IllegalArgumentException;
	
	/**
	 * Returns the file name, the records and a new-file flag.
	 */
	LogSummary readLogFile(AgentInfo agent, String sessionId, String fileName) throws IllegalArgumentException;
	
	void validatePowerUser(AgentInfo agent, String userName) throws IllegalArgumentException;
	
	String[] sendsLogs(String sessionId, AgentInfo agent, String directory, String startDate, String endData) throws IllegalArgumentException;

	String[] savesLogs(String sessionId, AgentInfo agent) throws IllegalArgumentException;

	/**
	 * Remote journals that can map to the given local library and journal; the caller treats null
	 * and empty the same.
	 */
	RemoteJournal[] getRemoteJournals(AgentInfo agent, String sessionId, String library, String journal) throws IllegalArgumentException;
	
	RemoteJournal[] getConfiguredRemoteJournals(AgentInfo agent, String sessionId) throws IllegalArgumentException;
	
	public String setWorkerStandbyMode(AgentInfo agent, String sessionId, String[] threads) throws IllegalArgumentException;
	
	/**
	 * The timestamp comes along with the selected threads.
	 */
	public String getWorkerMetadata(AgentInfo agent, String sessionId, String[] threads, long timestamp) throws IllegalArgumentException;
	
	public String getSubscriptionMetadata(AgentInfo agent, String sessionId, Subscription[] subscriptions, long timestamp, boolean includeDisabled, Group group, String publisher, String status) throws IllegalArgumentException;
	
	public String getPublicationMetadata(AgentInfo agent, String sessionId, Publication[] publications, long timestamp, String library, String publisher, int type) throws IllegalArgumentException;
	
	public CertificateInfo[] getCertificates(String sessionId) throws IllegalArgumentException;

	public String[] getExistingControlDatabases(String sessionId) throws IllegalArgumentException;
	
	public String[] getUnusedControlDatabases(String sessionId) throws IllegalArgumentException;
	
	public String[][] getUnusedControlSchemas(String sessionId, String controlDatabase) throws IllegalArgumentException;
	
	//******** Write Commands
	
	String forceNewGeneration(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeDisabled, Group group, String publisher, String status) throws IllegalArgumentException;
	
	/**
	 * Rows of result values for the given SQL, run as admin when asAdmin is true.
	 */
	String[][] runQuery(AgentInfo agent, boolean asAdmin, String sessionId, String sourceName, String userName, String password, String record, String sql) throws IllegalArgumentException;
	
	void updateHostComponents(String sessionId, AgentInfo agent, String hostname, String components) throws IllegalArgumentException;
	
	String addPublication(AgentInfo agent, String sessionId, Table[] tables, boolean includeDisabled, int stagingPublication) throws IllegalArgumentException;
	
	String validateMetaData(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeDisabled, Group group, String library, String status, boolean force) throws IllegalArgumentException;
	
	/**
	 * Returns an int count; the other bulk delete, online and offline calls below do the same.
	 */
	int deletePublication(AgentInfo agent, String sessionId, Publication[] publications, String library, String status, int stagingPublication) throws IllegalArgumentException;
	
	int deleteSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeDisabled, Group group, String status, String publisher) throws IllegalArgumentException;
	
	int onlineSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeDisabled, Group group, String status, String publisher) throws IllegalArgumentException;
	
	int offlineSubscription(AgentInfo agent, String sessionId, Subscription[] subscriptions, boolean includeDisabled, Group group, String status, String publisher) throws IllegalArgumentException;
	
	int offlineWorker(AgentInfo agent, String sessionId, String[] threads) throws IllegalArgumentException;
	
	int deleteGroup(AgentInfo agent, String sessionId, Group[] groups) throws IllegalArgumentException;
	
	/**
	 * Takes an array so several agents can be acted on in one call.
	 */
	int startAgent(String sessionId, AgentInfo[] agents) throws IllegalArgumentException;
	
	int stopAgent(String sessionId, AgentInfo[] agents) throws IllegalArgumentException;
	
	int disableAgent(String sessionId, AgentInfo[] agents) throws IllegalArgumentException;
	
	/**
	 * Takes a single agent, unlike start, stop and disable.
	 */
	int quiesceAgent(String sessionId, AgentInfo agent) throws IllegalArgumentException;

	int setStartupMode(String sessionId, AgentInfo agent, StartupOption startupOption) throws IllegalArgumentException;
	
	/**
	 * Unlike the other add-agent calls, this one takes no sessionId.
	 */
	void addLocalAgent( int agentType, String machineName, String agentPort, String userName, String password, final String workingDirectory, final String publicationsCatalog, 
			final String publicationsSchema, int journalStart, final String controlCatalog, final String controlSchema, final String jdbcDriverJar, String[] instances) throws IllegalArgumentException;
	
	void addLocalAS400Agent( String sessionId, String agentPort, String userName, String password, final String workingDirectory, final String library, final String directory, 
			int journalStart, final String controlCatalog, final String controlSchema, final String jrnLib, final String jrnNam, final String driverJar, String logcmt, String memo, String[] options) throws IllegalArgumentException;
	
	/**
	 * 
	 * @param useServiceName if Oracle Service name or SID will be used for connection, if true
	 * 		the listeningHost must be given, and the sidOrService must be valid in the tnsnames.ora
	 * 		file.
	 * @param listeningHost if the useServiceName is selected 
	 */
	void addLocalOracleAgent(String sessionId, String agentPort, boolean useServiceName, String listeningHost, String userName, String password, final String sidOrService, final String workingDirectory, int journalStart, final String tnsAlias, final String controlCatalog, final String controlSchema, final String driverJar, String memo, String[] instances, OracleInfo primary, OracleInfo standby) throws IllegalArgumentException;
	
	/**
	 * Also takes no sessionId; the secure flag picks the secure connection.
	 */
	void registerRemoteAgent(int agentType, String machineName, String agentPort, String userName, String password, final String workingDirectory, final String controlDatabase, final String controlSchema, boolean secure) throws IllegalArgumentException;

	int deleteAgent(AgentInfo[] agents, String sessionId) throws IllegalArgumentException;
	
	void setProperties(AgentInfo agent, String sessionId, String[][] properties) throws IllegalArgumentException;
	
	void loginPowerUser(AgentInfo agent, String sessionId, String userName, String password) throws IllegalArgumentException;
	
	String setJournalTimestamp(AgentInfo agent, String sessionId, String[] journals, String timestamp) throws IllegalArgumentException;
	
	/**
	 * Takes the RemoteJournal mapping that the journal dialog builds, with no field left null.
	 */
	void configureRemoteJournal(AgentInfo agent, String sessionId, RemoteJournal remoteJournal) throws IllegalArgumentException;
	
	void saveCertificate(String sessionId, CertificateInfo certificate) throws IllegalArgumentException;
	
	void deleteCertificates(String sessionId, CertificateInfo[] certificates) throws IllegalArgumentException;
	
	String deleteUnusedControlDatabase(String sessionId, String controlDatabase) throws IllegalArgumentException;
	
	public void exportMetadata(AgentInfo agent, String sessionId) throws IllegalArgumentException;
	
	/**
	 * totalTables goes along with the dump request.
	 */
	public void generateDump(AgentInfo agent, String sessionId, int totalTables) throws IllegalArgumentException;
}
