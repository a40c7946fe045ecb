/*
 * Serializable value holder for GWT RPC that carries a group name plus subscriber, computer and
 * control-database details through plain getters and setters, with no validation or defaults.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Group implements IsSerializable {

	
	/**
	 * Fields have package access, so classes in this package can read or write them without going
	 * through the accessors.
	 */
	String group;
	String subscribername;
	/**
	 * The byte-array fields are stored and returned as the same references, so a caller that
	 * changes an array after a set or get also changes this object.
	 */
	byte[] subscriberid;
	byte[] subscriberipaddr;
	String computername;
	String controldbname; 
	byte[] controldbid;

	public String getSubscribername() {
		return subscribername;
	}
	public void setSubscribername(String subscribername) {
		this.subscribername = subscribername;
	}
	public byte[] getSubscriberid() {
		return subscriberid;
	}
	public void setSubscriberid(byte[] subscriberid) {
		this.subscriberid = subscriberid;
	}
	public byte[] getSubscriberipaddr() {
		return subscriberipaddr;
	}
	public void setSubscriberipaddr(byte[] subscriberipaddr) {
		this.subscriberipaddr = subscriberipaddr;
	}
	public String getComputername() {
		return computername;
	}
	public void setComputername(String computername) {
		this.computername = computername;
	}
	public String getControldbname() {
		return controldbname;
	}
	public void setControldbname(String controldbname) {
		this.controldbname = controldbname;
	}
	public byte[] getControldbid() {
		return controldbid;
	}
	public void setControldbid(byte[] controldbid) {
		this.controldbid = controldbid;
	}
	
	
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	
}
