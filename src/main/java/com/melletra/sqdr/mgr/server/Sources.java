/*
 * Builds the JDBC driver class name and connection URL for an agent's source database. forType
 * picks a builder from the absolute value of the agent type code. Most builders put in a default
 * port when the given one is null or blank, so callers can pass raw form input. Unknown type codes
 * raise IllegalArgumentException.
 */
package com.melletra.sqdr.mgr.server;

/**
 * The JDBC driver and URL of an agent's source database, by agent type.
 */
public class Sources {

	/**
	 * Pair that each builder returns; the fields are package-visible and read directly.
	 */
	static class Source {
		final String driver;
		final String url;

		Source(String driver, String url) {
			this.driver = driver;
			this.url = url;
		}
	}

	private static String port(String port, String fallback) {
		// Null, empty or whitespace-only ports give the fallback, and any other value is trimmed,
		// so " 5433 " becomes "5433".
		return port == null || port.trim().length() == 0 ? fallback : port.trim();
	}

	static Source as400(String host, String database, boolean secure) {
		return new Source("com.ibm.as400.access.AS400JDBCDriver",
				"jdbc:as400://" + host + (database == null || database.length() == 0 ? "" : ";database name=" + database)
						+ (secure ? ";secure=true" : ""));
	}

	static Source udb(String host, String port, String database, boolean secure) {
		return new Source("com.ibm.db2.jcc.DB2Driver",
				"jdbc:db2://" + host + ":" + port(port, "50000") + "/" + database + (secure ? ":sslConnection=true;" : ""));
	}

	/**
	 * The host may carry \instance; without a user the URL asks the driver for Windows security.
	 */
	static Source msSql(String host, String port, String database, String user) {
		String h = host;
		String instance = "";
		if (h.indexOf('\\') >= 0) {
			instance = ";instanceName=" + h.substring(h.indexOf('\\') + 1);
			h = h.substring(0, h.indexOf('\\'));
		}
		// Unlike the other builders, a blank port adds no port part here rather than a default.
		return new Source("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://" + h
				+ (port == null || port.trim().length() == 0 ? "" : ":" + port.trim()) + instance + ";databaseName=" + database
				+ ";encrypt=false" + (user == null || user.trim().length() == 0 ? ";integratedSecurity=true" : ""));
	}

	/**
	 * useServiceName switches between the //host:port/name form and the host:port:name form; both
	 * default the port to 1521.
	 */
	static Source oracle(String host, String port, String database, boolean useServiceName) {
		return new Source("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@" + (useServiceName ? "//" + host + ":" + port(port, "1521") + "/"
				+ database : host + ":" + port(port, "1521") + ":" + database));
	}

	/**
	 * The database carries ":INFORMIXSERVER=server".
	 */
	static Source informix(String host, String port, String database) {
		return new Source("com.informix.jdbc.IfxDriver", "jdbc:informix-sqli://" + host + ":" + port(port, "9088") + "/" + database);
	}

	/**
	 * No database is taken, so the URL always ends at the slash, followed only by the ssl query
	 * when secure.
	 */
	static Source mySql(String host, String port, boolean secure) {
		return new Source("org.mariadb.jdbc.Driver", "jdbc:mariadb://" + host + ":" + port(port, "3306") + "/"
				+ (secure ? "?sslMode=trust" : ""));
	}

	static Source postgres(String host, String port, String database, boolean secure) {
		return new Source("org.postgresql.Driver", "jdbc:postgresql://" + host + ":" + port(port, "5432") + "/" + database
				+ (secure ? "?ssl=true&sslmode=require" : ""));
	}

	static Source forType(int type, String host, String port, String database, String user, boolean secure, boolean serviceName) {
		// Math.abs makes a negative code pick the same builder as its positive value, so -9 and 9
		// both build a PostgreSQL source. Codes 2 and 4 fall to the exception.
		switch (Math.abs(type)) {
		case 1:
			return as400(host, database, secure);
		case 3:
			return udb(host, port, database, secure);
		case 5:
			return msSql(host, port, database, user);
		case 6:
			return oracle(host, port, database, serviceName);
		case 7:
			return informix(host, port, database);
		case 8:
			return mySql(host, port, secure);
		case 9:
			return postgres(host, port, database, secure);
		default:
			throw new IllegalArgumentException("Unknown agent type " + type);
		}
	}
}
