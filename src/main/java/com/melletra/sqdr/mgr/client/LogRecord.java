/*
 * Holds one log entry as three plain strings, so the timestamp arrives already formatted and the
 * client does no date parsing; the public no-argument constructor lets GWT RPC rebuild it.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One line of an agent's log as the Diagnostics panel shows it.
 */
public class LogRecord implements IsSerializable {

	private String level;
	private String detail;
	private String timestamp;

	public LogRecord() {
	}

	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

}
