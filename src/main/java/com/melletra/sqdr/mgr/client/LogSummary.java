/*
 * Carries one log file's read result from readLogFile across GWT RPC: its name, its records and a
 * newFile flag, each held as a plain bean property.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class LogSummary implements IsSerializable {
	private boolean newFile;
	private String name;
	private LogRecord[] records;
	
	public boolean isNewFile() {
		return newFile;
	}
	public void setNewFile(boolean newFile) {
		this.newFile = newFile;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public LogRecord[] getRecords() {
		return records;
	}
	public void setRecords(LogRecord[] records) {
		this.records = records;
	}
}
