package com.melletra.sqdr.mgr.server;

/**
 * The privileged user id and password a session signed in with for one agent (loginPowerUser).
 */
public class PowerCredential {

	private String user;

	private String password;

	/**
	 * Both fields are set only here, so a credential never changes once built.
	 */
	public PowerCredential(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
