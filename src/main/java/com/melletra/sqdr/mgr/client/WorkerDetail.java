/*
 * Filled by AgentStore.getWorkerDetail, which puts the agent's own row first and then one row per
 * sq_workers entry in workerid order; values stay strings so both kinds of row share one set of
 * columns.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One row of an agent's summary: the agent's own state or one worker's status; count and the HA flag are read from the first row.
 */
public class WorkerDetail implements IsSerializable {

	private boolean checked;
	private String component;
	private String statusname;
	private String value;
	/**
	 * The worker's logposition; null on the agent's row.
	 */
	private String position;
	private String updated;
	/**
	 * Counts every row including the first: an agent with three workers gives 4.
	 */
	private int count;
	/**
	 * True when any worker's hafailover is 1; false when the worker query is skipped or fails.
	 */
	private boolean haFailoverCapable;

	public WorkerDetail() {
	}

	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public String getComponent() {
		return component;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public String getStatusname() {
		return statusname;
	}
	public void setStatusname(String statusname) {
		this.statusname = statusname;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getUpdated() {
		return updated;
	}
	public void setUpdated(String updated) {
		this.updated = updated;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public boolean isHaFailoverCapable() {
		return haFailoverCapable;
	}
	public void setHaFailoverCapable(boolean haFailoverCapable) {
		this.haFailoverCapable = haFailoverCapable;
	}

}
