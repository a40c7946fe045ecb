/*
 * Pairs a JDBC connection with the driver class, URL, user and password it was opened with, plus a
 * pool timestamp, so a pool can key and age the connection.
 */
package com.melletra.util.jdbc;

import java.sql.Connection;

public class SimpleConnectionWrapper {

	private Connection connection;
	/**
	 * Zero until setPoolTime is called; a pool stores the return time here to judge age.
	 */
	private long poolTime;

	private String driverClassName;
	private String driverUrl;
	private String user;
	private String password;

	public SimpleConnectionWrapper(Connection connection, 
			String driverClassName, String driverUrl, String user, String password) {
		this.connection = connection;
		this.driverClassName = driverClassName; 
		this.driverUrl = driverUrl;
		this.user = user;
		this.password = password;
	}

	public String getDriverClassName() {
		return this.driverClassName;
	}

	public String getDriverUrl() {
		return this.driverUrl;
	}

	public String getUser() {
		return this.user;
	}

	public String getPassword() {
		return this.password;
	}

	public Connection getConnection() {
		return (connection);
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public long getPoolTime() {
		return poolTime;
	}

	public void setPoolTime(long poolTime) {
		this.poolTime = poolTime;
	}
	
}
