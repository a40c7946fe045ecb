/*
 * Holds one user's server-side state: session and password, the log file being followed with its
 * reader, first row and reading thread, queued log records, and per-worker credentials and worker
 * details. Log records arrive through addRecord and are drained by getRecords; getAllRecords also
 * keeps drained records in shown so the whole file can be answered again, and clearRecords empties
 * both. Record and credential access locks on this object; the plain getters and setters do not.
 */
package com.melletra.sqdr.mgr.server;

import com.melletra.sqdr.mgr.client.LogRecord;
import com.melletra.sqdr.mgr.client.SessionContext;
import com.melletra.sqdr.mgr.client.WorkerDetail;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class UserContext {

	private SessionContext session;

	private String password;

	private String logFileName;

	private long lastFileCheck = 0L;

	private BufferedReader currentLogStream;

	private String firstRow;

	private Thread logThread;

	/**
	 * Records added since the last drain; getRecords empties it.
	 */
	private Vector<LogRecord> records = new Vector<LogRecord>();

	/**
	 * The records of the current log file handed out so far, oldest first.
	 */
	private Vector<LogRecord> shown = new Vector<LogRecord>();

	private String lastHistoryCheck;

	private HashMap<String, PowerCredential> powers = new HashMap<String, PowerCredential>();

	/**
	 * Returned as the live map, so callers' changes act on this context directly and without its
	 * lock.
	 */
	private HashMap<String, WorkerDetail[]> workers = new HashMap<String, WorkerDetail[]>();


	public HashMap<String, WorkerDetail[]> getWorkers() {
		return workers;
	}

	public String getLastHistoryCheck() {
		return lastHistoryCheck;
	}

	public void setLastHistoryCheck(String lastHistoryCheck) {
		this.lastHistoryCheck = lastHistoryCheck;
	}

	public SessionContext getSession() {
		return session;
	}
	public void setSession(SessionContext session) {
		this.session = session;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getLogFileName() {
		return logFileName;
	}
	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}
	public long getLastFileCheck() {
		return lastFileCheck;
	}
	public void setLastFileCheck(long lastFileCheck) {
		this.lastFileCheck = lastFileCheck;
	}
	public BufferedReader getCurrentLogStream() {
		return currentLogStream;
	}
	public void setCurrentLogStream(BufferedReader currentLogStream) {
		this.currentLogStream = currentLogStream;
	}
	public String getFirstRow() {
		return firstRow;
	}
	public void setFirstRow(String firstRow) {
		this.firstRow = firstRow;
	}
	public void setLogThread(Thread thread) {
		this.logThread = thread;
	}
	public Thread getLogThread() {
		return logThread;
	}

	public synchronized void addRecord(LogRecord rec) {
		records.add(rec);
	}

	/**
	 * Copies out and clears the queue in one locked step, so a record added concurrently lands
	 * either in this batch or the next, never lost or repeated.
	 */
	synchronized LogRecord[] getRecords() {
		LogRecord[] array = records.toArray(ManagementServiceImpl.LOG_RECORD_TEMPLATE);
		records.clear();
		return array;
	}

	/**
	 * Adds the queued records to those handed out before and answers them all.
	 */
	synchronized LogRecord[] getAllRecords() {
		// Calling getRecords here drains the queue, so a later getRecords call will not see these
		// records again.
		shown.addAll(Arrays.asList(getRecords()));
		return shown.toArray(ManagementServiceImpl.LOG_RECORD_TEMPLATE);
	}

	synchronized void clearRecords() {
		records.clear();
		shown.clear();
	}

	public synchronized PowerCredential getPowerCredential(String workerName) {
		return powers.get(workerName);
	}
	
	public synchronized void setPowerCredential(String workerName, PowerCredential cred) {
		powers.put(workerName, cred);
	}

	public synchronized void clearPowerCredential(String workerName) {
		powers.remove(workerName);
		
	}
	

}
