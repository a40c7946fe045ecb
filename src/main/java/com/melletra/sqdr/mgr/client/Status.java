/*
 * Five strings for one task row: task, object, status, user and when; keeping when as text means
 * the client shows it as the server formatted it, with no date handling of its own.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One task of the control center's task table, as the status bar shows it.
 */
public class Status implements IsSerializable {

	private String task;
	private String object;
	private String status;
	private String user;
	private String when;

	public Status() {
	}

	public String getTask() {
		return task;
	}
	public void setTask(String task) {
		this.task = task;
	}
	public String getObject() {
		return object;
	}
	public void setObject(String object) {
		this.object = object;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getWhen() {
		return when;
	}
	public void setWhen(String when) {
		this.when = when;
	}

}
