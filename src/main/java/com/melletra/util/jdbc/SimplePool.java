package com.melletra.util.jdbc;

import com.melletra.util.log.ProcessLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class SimplePool {

	private static final String METHOD = "SimplePool.{0}:";

	/**
	 * One idle connection at most per key; a taken connection is removed, so two callers never
	 * share one.
	 */
	private static HashMap<String,SimpleConnectionWrapper> pooledConnections;

	// Map of driver className to Version String
	private static Map<String,String> drivers;

	static {

		// Timer for cleaning connection pool
		Timer t = new Timer(true);

		drivers = new ConcurrentHashMap<String,String>();

		pooledConnections = new HashMap<String,SimpleConnectionWrapper>();

		// Daemon timer, so it does not keep the JVM alive; first sweep after one minute, then
		// every minute.
		t.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				SimplePool.cleanPool();
			}
		},60000,  // Delay 1 min
		60000); // Interval 1 min

	}

	/**
	 * Returns SimpleConnectionWrapper that contains the specified JDBC connection.
	 * 
	 * @param driverClassName specifies the driver to use when loading classes
	 * @param driverUrl specifies the JDBC url to connection (includes database name)
	 * @param user - user id to login with. Null or blank will skip user/pwd logon. 
	 * @param password - password to login with. Only used when a user is given.
	 * @return SimpleConnectionWrapper containing the connection
	 * @throws ClassNotFoundException - Unable to find driver class
	 * @throws SQLException - Unable to connect. If user,psw is passed and refused, 
	 *                        then only one attempt will be made - no retry.
	 */
	public static SimpleConnectionWrapper getConnectionWrapper(
			final String driverClassName, final String driverUrl,
			final String user, final String password) 
	throws ClassNotFoundException, SQLException {

		final String method = "getConnectionWrapper";

		Connection conn = null;
		SimpleConnectionWrapper ccw = null;

		// Keep looking until we run out or find a connection that is not closed
		while ((ccw = getExistingConnectionWrapper(driverClassName,
				driverUrl, user, password)) != null
				&& ccw.getConnection().isClosed()) {
		}

		if (ccw == null) {

			boolean reUse = true;
			try {
				// Driver loading and version logging happen only the first time a class name is
				// seen in this process.
				if (!drivers.containsKey(driverClassName)) {
					reUse = false;
					Class.forName(driverClassName);
				}
			}
			catch (ClassNotFoundException cnf) {
				ProcessLog.mLogger.log(Level.SEVERE,ProcessLog.method(METHOD,method),cnf);
				throw cnf;
			}

			// User entered then user/pwd logon; otherwise its a trusted logon
			if (user == null || user.length() == 0) {
				conn = DriverManager.getConnection(driverUrl);
			} else {
				conn = DriverManager.getConnection(driverUrl, user, password);
			}

			/* TRANSACTION_READ_UNCOMMITTED;  */
			if (conn.getMetaData().supportsTransactionIsolationLevel(1)) {
				conn.setTransactionIsolation(1);
			}

			if (!reUse) {
				DatabaseMetaData md = conn.getMetaData();
				String version = md.getDriverName() + " " + md.getDriverVersion();
				ProcessLog.mLogger.info(ProcessLog.method(METHOD,method) + "JDBC Driver - " + version);
				drivers.put(driverClassName,version);
			}

			ccw = new SimpleConnectionWrapper(conn,
					driverClassName, driverUrl, user, password);

		}

		return(ccw);

	}

	// If connection is found, it is taken out of the pool.
	private static synchronized SimpleConnectionWrapper getExistingConnectionWrapper(
			String driverClassName, String driverUrl, String user, String password) {

		return(pooledConnections.remove(makePoolKey(driverClassName,driverUrl,user,password)));

	}

	/**
	 * Return connection to the pool. The caller must discard the wrapper object.
	 * 
	 * An open transaction is rolled back, auto commit is turned back on and
	 * warnings are cleared.
	 * 
	 * If a connection for the same key is already pooled, or an exception occurs
	 * in calling Connection, the connection is discarded.
	 * 
	 * @param theWrapper
	 *            Object provided by getConnectionWrapper()
	 */
	public static synchronized void returnWrapper(SimpleConnectionWrapper theWrapper) {

		theWrapper.setPoolTime(System.currentTimeMillis());
		final String poolKey = makePoolKey(
				theWrapper.getDriverClassName(),
				theWrapper.getDriverUrl(),
				theWrapper.getUser(),
				theWrapper.getPassword());

		// Only one idle connection per key is kept; a second returned one is closed instead.
		if (pooledConnections.get(poolKey) != null) {
			// A connection for this key is already pooled
			try {theWrapper.getConnection().close();} catch (Exception x) {} 
			return;
		}

		try {

			Connection conn = theWrapper.getConnection();

			// Make sure that any open transaction is rolled back
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}

			// A connection closed by the caller is simply not pooled, and the wrapper is
			// discarded.
			if (conn.isClosed()) {
				return;
			}

			conn.clearWarnings();

		} catch (Exception x) {
			// Something went wrong so connection was tossed
			// try to pre-empt what close would find
			try {theWrapper.getConnection().close();} catch (Exception y) {} 
			return;
		}

		pooledConnections.put(poolKey,theWrapper);

	}

	/**
	 * Removes the pooled connection for these settings from the pool and closes it.
	 */
	public static synchronized void purgePool(
			String driverClassName, String driverUrl, String user, String password) {

		SimpleConnectionWrapper wrapper = 
			pooledConnections.remove(makePoolKey(driverClassName,driverUrl,user,password));

		if (wrapper != null) {
			try {wrapper.getConnection().close();} catch (Exception y) {} 
		}

	}


	/** Delete specified wrapper from the pool if it is there.
	 * 
	 * If it isn't there it won't be.
	 */
	public static synchronized void deleteWrapperFromPool(SimpleConnectionWrapper wrapper) {

		// Removes whatever is pooled under this wrapper's key, which may be a different wrapper
		// with the same settings.
		wrapper = pooledConnections.remove(makePoolKey(
				wrapper.getDriverClassName(),
				wrapper.getDriverUrl(),
				wrapper.getUser(),
				wrapper.getPassword()));

		if (wrapper != null) {
			try {wrapper.getConnection().close();} catch (Exception y) {} 
		}
	}

	// This is run from the timer.
	private static synchronized void cleanPool() {

		SimpleConnectionWrapper ccw;

		Iterator<String> i = pooledConnections.keySet().iterator();

		while (i.hasNext()) {

			ccw = pooledConnections.get(i.next());

			// Expire pooled connections older then 10 minutes
			if (System.currentTimeMillis() > ccw.getPoolTime() + (600 * 1000)) {
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the map.
				i.remove();
				try {ccw.getConnection().close();} catch (Exception x) {}
			}
		}

	}


	/**
	 * The password is part of the key, so changing it creates a separate pool entry; nulls become
	 * the text "null".
	 */
	private static String makePoolKey(String driverClassName, String driverUrl, String user, String password) {

		return (driverClassName + ";" + driverUrl + ";" + user + ";" + password);

	}

	/**
	 * Clean the pool NOW, delete the wrappers whether expired or not.
	 */
	public static synchronized void cleanPoolNow() {

		SimpleConnectionWrapper cw;

		Iterator<String> i = pooledConnections.keySet().iterator();

		while (i.hasNext()) {

			cw = pooledConnections.get(i.next());
			i.remove();

			try {cw.getConnection().close();} catch (Exception x) {}

		}

	}

}
