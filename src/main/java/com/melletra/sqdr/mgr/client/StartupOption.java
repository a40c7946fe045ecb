/*
 * Carries a start-up Mode and a backStart date as a GWT-serializable value, with the no-argument
 * constructor that GWT serialization needs.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class StartupOption implements IsSerializable {
	public enum Mode { 
		NORMAL, WARM, OFFLINE, TIMED, REBASELINE; 
		public String toString() { 
			if (equals(WARM))
			    return "Warm";
			else if (equals(OFFLINE))
			    return "Offline";
			else if (equals(TIMED))
				return "Timed";
			else if (equals(REBASELINE))
				return "Rebaseline";
			// Only NORMAL reaches this line.
			return "Normal"; 
		} 
	};
	public Mode mode;
	public Date backStart;
	public StartupOption() {}
	public Mode getMode() {
		return mode;
	}
	public void setMode(Mode mode) {
		this.mode = mode;
	}
	public Date getBackStart() {
		return backStart;
	}
	public void setBackStart(Date backStart) {
		this.backStart = backStart;
	}
	public String toString() {
		// mode must be set first, because the no-argument constructor leaves it null.
		return mode.toString();
	}
}
