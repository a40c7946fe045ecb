package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One trusted certificate of the key store: its alias, a description and, when adding, its PEM text.
 */
public class CertificateInfo implements IsSerializable {

	private String alias;
	private String description;
	/**
	 * Carries the PEM text only when a certificate is added; otherwise it stays null.
	 */
	private String certString;
	private boolean checked;

	/**
	 * GWT RPC rebuilds this object through a no-argument constructor, so keep one.
	 */
	public CertificateInfo() {
	}

	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCertString() {
		return certString;
	}
	public void setCertString(String certString) {
		this.certString = certString;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
