/*
 * Carries one row of the publication grid, filled by AgentStore.publication from a sq_publications
 * row; rows the client sends back are deduplicated and deleted by id alone.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One publication row; count is the total of matching rows, the same on every row of a page.
 */
public class Publication implements IsSerializable {

	/**
	 * The pubid; new publications take the highest existing pubid plus one.
	 */
	private int id;
	private String schema;
	private String name;
	private String lstupdate;
	/**
	 * Index into AgentStore.PUBLICATION_STATES: 3 gives stateText Published, while 0 or anything
	 * past 5 gives Unknown.
	 */
	private short state;
	private String stateText;
	private String message;
	private int count;
	/**
	 * The server never sets it, so it arrives false.
	 */
	private boolean checked;

	public Publication() {
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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
	public String getStateText() {
		return stateText;
	}
	public void setStateText(String stateText) {
		this.stateText = stateText;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
