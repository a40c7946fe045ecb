/*
 * A GWT RPC-transferable record describing a remote journal: its library and name, host or rdb,
 * credentials, address and schema, each reached through a plain getter and setter pair.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class RemoteJournal implements IsSerializable {
    String name;
    String rdb;
    String jrnlib;
    String jrnname;
    String host;
    String uid;
    String cred;
    String ipAddress;
    String rschema;
    
    /**
     * GWT RPC serialization needs this no-argument constructor to rebuild the object.
     */
    public RemoteJournal() {
    	
    }
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRdb() {
		return rdb;
	}
	public void setRdb(String rdb) {
		this.rdb = rdb;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getCred() {
		return cred;
	}
	public void setCred(String cred) {
		this.cred = cred;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getJrnlib() {
		return jrnlib;
	}
	public void setJrnlib(String jrnlib) {
		this.jrnlib = jrnlib;
	}
	public String getJrnname() {
		return jrnname;
	}
	public void setJrnname(String jrnname) {
		this.jrnname = jrnname;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getRschema() {
		return rschema;
	}
	public void setRschema(String rschema) {
		this.rschema = rschema;
	}
	@Override
	public String toString() {
		// Falls back to rdb when host is null; e.g. jrnlib "LIB", jrnname "JRN", host null and rdb
		// "RDB1" give "LIB/JRN@RDB1".
		return jrnlib + "/" + jrnname + "@" + (host == null ? rdb : host);
	}
	
}
