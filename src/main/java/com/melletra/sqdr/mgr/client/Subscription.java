/*
 * Carries one subscription's fields between server and client through GWT RPC, as IsSerializable
 * requires, plus an isChecked flag for selection in client lists. Only getStateText derives a
 * value: it turns current and state into display text.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Subscription implements IsSerializable {

	private String group;
	private String schema;
	private String name;
	private String lstupdate;
	private String oldest;
	private short state;
	private short current;
	/**
	 * Boxed so these counts can be null, unlike the primitive state and current.
	 */
	private Integer rows;
	private Integer txs;
	private Integer pending;
	
	private int count;
	private byte[] subscriberid;
	private boolean isChecked;
	
	public String getOldest() {
		return oldest;
	}
	public byte[] getSubscriberid() {
		return subscriberid;
	}
	public void setSubscriberid(byte[] subscriberid) {
		this.subscriberid = subscriberid;
	}
	public void setOldest(String oldest) {
		this.oldest = oldest;
	}
	public int getCount() {
		return count;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public short getCurrent() {
		return current;
	}
	public void setCurrent(short current) {
		this.current = current;
	}
	public Integer getRows() {
		return rows;
	}
	public void setRows(Integer rows) {
		this.rows = rows;
	}
	public Integer getTxs() {
		return txs;
	}
	public void setTxs(Integer txs) {
		this.txs = txs;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getSchema() {
		return schema;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLstupdate() {
		return lstupdate;
	}
	public void setLstupdate(String lstupdate) {
		this.lstupdate = lstupdate;
	}
	public short getState() {
		return state;
	}
	public void setState(short state) {
		this.state = state;
	}
	
	/**
	 * A current value other than 1 takes precedence over state, e.g. current 0 with state 1 reads
	 * "Altered/Dropped". Otherwise state 0, 1 and 8 map to labels, with 1 using the localized
	 * subscribed text, and any other state gives "Unknown".
	 */
	public String getStateText() {
		if (current != 1){
			return "Altered/Dropped";
		}
		if (state == 0){
			return "Baseline";
		}
		if (state == 1){
			return SQDRManager.getMessages().subscribedText();
		}
		if (state == 8){
			return "Offline";
		}
		return "Unknown";
	}
	
		public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean value){
		this.isChecked = value;
	}
	public Integer getPending() {
		return pending;
	}
	public void setPending(Integer pending) {
		this.pending = pending;
	}
	
}
