/*
 * Filled by AgentStore.oracleInfo: the first entry is the database itself, then one type 2 entry
 * per pluggable database except PDB$SEED, each copying the root's schema and install state.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An Oracle database as the wizard sees it: type 0 a plain database, 1 a container root, 2 a pluggable database.
 */
public class OracleInfo implements IsSerializable {

	private String name;
	private int type;
	/**
	 * As AgentStore.installState answers: 102 control tables found, 103 schema exists without
	 * them, 100 neither.
	 */
	private int installState;
	/**
	 * For a container the schema gains a C## prefix, so AGENT becomes C##AGENT.
	 */
	private String schema;
	private boolean haveRootCredentials;
	private String pwd;

	public OracleInfo() {
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getInstallState() {
		return installState;
	}
	public void setInstallState(int installState) {
		this.installState = installState;
	}
	public String getSchema() {
		return schema;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	public boolean isHaveRootCredentials() {
		return haveRootCredentials;
	}
	public void setHaveRootCredentials(boolean haveRootCredentials) {
		this.haveRootCredentials = haveRootCredentials;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

}
