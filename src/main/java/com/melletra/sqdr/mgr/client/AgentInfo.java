/*
 * Carries one agent between server and client over GWT RPC: its id, tree parent and name, short
 * type and state codes, host, two counts, and two sets of database settings, one plain (database,
 * schema, user, driver, jdbcurl) and one prefixed agent (agentschema, agentuser, agentdriver,
 * agentjdbcurl), plus controldb and directory. Each field is a plain get/set pair with no checks,
 * so nulls and any values pass through unchanged. On the server, AgentStore.agents reads only
 * getId to look the agent up, and a null AgentInfo there means every registered agent plus the
 * launch agent.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One registered agent as the navigation tree, the overview and every agent call see it; the client sends it back to name the agent.
 */
public class AgentInfo implements IsSerializable {

	/**
	 * The only field the server reads to find the agent again, so it must survive the round trip
	 * unchanged; that lookup ignores the other fields.
	 */
	private String id;
	private String parent;
	private String name;
	private short type;
	private short state;
	private String host;
	private int agents;
	private int childCount;
	private String database;
	private String schema;
	private String user;
	private String driver;
	private String jdbcurl;
	private String controldb;
	private String agentschema;
	private String agentuser;
	private String agentdriver;
	private String agentjdbcurl;
	private String directory;

	/**
	 * GWT RPC needs this public no-argument constructor to rebuild the object when it is
	 * deserialized.
	 */
	public AgentInfo() {
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public short getType() {
		return type;
	}
	public void setType(short type) {
		this.type = type;
	}
	public short getState() {
		return state;
	}
	public void setState(short state) {
		this.state = state;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getAgents() {
		return agents;
	}
	public void setAgents(int agents) {
		this.agents = agents;
	}
	public int getChildCount() {
		return childCount;
	}
	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
	public String getDatabase() {
		return database;
	}
	public void setDatabase(String database) {
		this.database = database;
	}
	public String getSchema() {
		return schema;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getDriver() {
		return driver;
	}
	public void setDriver(String driver) {
		this.driver = driver;
	}
	public String getJdbcurl() {
		return jdbcurl;
	}
	public void setJdbcurl(String jdbcurl) {
		this.jdbcurl = jdbcurl;
	}
	public String getControldb() {
		return controldb;
	}
	public void setControldb(String controldb) {
		this.controldb = controldb;
	}
	public String getAgentschema() {
		return agentschema;
	}
	public void setAgentschema(String agentschema) {
		this.agentschema = agentschema;
	}
	public String getAgentuser() {
		return agentuser;
	}
	public void setAgentuser(String agentuser) {
		this.agentuser = agentuser;
	}
	public String getAgentdriver() {
		return agentdriver;
	}
	public void setAgentdriver(String agentdriver) {
		this.agentdriver = agentdriver;
	}
	public String getAgentjdbcurl() {
		return agentjdbcurl;
	}
	public void setAgentjdbcurl(String agentjdbcurl) {
		this.agentjdbcurl = agentjdbcurl;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	/**
	 * The maintenance page spells it with a capital S.
	 */
	public String getAgentSchema() {
		// Returns the same field as getAgentschema; there is no matching setter, so the value is
		// set only through setAgentschema.
		return agentschema;
	}

}
