package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * What the masthead shows of a signed-in session, with the id the client keeps in its cookie.
 */
public class SessionContext implements IsSerializable {

	/**
	 * Kept by the client in a cookie, so it outlasts a page reload.
	 */
	private String sessionId;
	private String user;
	private String server;
	private String version;

	/**
	 * GWT RPC rebuilds this object through a no-argument constructor, so keep one.
	 */
	public SessionContext() {
	}

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

}
