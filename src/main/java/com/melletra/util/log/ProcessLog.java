/*
 * Supplies a shared logger and formats log-message prefixes from a pattern.
 */
package com.melletra.util.log;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class ProcessLog {

	public static Logger mLogger = Logger.getLogger("global");
	private static Object[] mArgs = new Object[1];

	/**
	 * Synchronized because every call reuses mArgs.
	 */
	public static final synchronized String method(String fmtText, String arg) {
		mArgs[0] = arg;
		return(MessageFormat.format(fmtText,mArgs));
	}

}
