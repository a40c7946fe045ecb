/*
 * Carries one table's catalog, schema, name and journal through GWT RPC, with an isChecked flag
 * for selection; getJournal rewrites the stored journal text for display.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Table implements IsSerializable {

	private String catalog;
	private String schema;
	private String name;
	private String journal;
	private boolean isChecked;
	public String getCatalog() {
		return catalog;
	}
	public void setCatalog(String catalog) {
		this.catalog = catalog;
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
	/**
	 * Suffixes are checked before the leading slash: "X(B)" becomes "X(*BOTH)", "X(A)" becomes
	 * "X(*AFTER)", a value starting with "/" without either suffix becomes empty, and null or
	 * anything else is returned unchanged.
	 */
	public String getJournal() {
		if (journal != null){
			if (journal.endsWith("(B)")){
				return journal.substring(0, journal.length() - 3) + "(*BOTH)"; 
			}
			if (journal.endsWith("(A)")){
				return journal.substring(0, journal.length() - 3) + "(*AFTER)";
			}
			if (journal.startsWith("/")){
				return "";
			}
		}
		return journal;
	}
	public void setJournal(String journal) {
		this.journal = journal;
	}
	
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean value){
		this.isChecked = value;
	}
}
