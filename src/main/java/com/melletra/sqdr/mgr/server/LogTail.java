package com.melletra.sqdr.mgr.server;

import com.melletra.sqdr.mgr.client.LogRecord;
import com.melletra.sqdr.mgr.client.LogSummary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tails an agent's log for one session: the first read of a file reads every line so far, later
 * reads add the lines the session's log thread queued since. Every read answers all of them with
 * newFile set, because a newly built Diagnostics panel's first read and a Refresh send the same call.
 */
public class LogTail {

	/**
	 * The line format the agents' java.util.logging formatter writes: date, time, level, message.
	 */
	static final Pattern LINE = Pattern.compile("^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?) (SEVERE|WARNING|INFO|CONFIG|FINEST|FINER|FINE) (.*)$");

	/**
	 * A line not in LINE's format, such as a stack-trace line, is kept whole as detail with an
	 * empty timestamp and level, so no line is lost.
	 */
	static LogRecord parse(String line) {
		LogRecord r = new LogRecord();
		Matcher m = LINE.matcher(line);
		if (m.matches()) {
			r.setTimestamp(m.group(1));
			r.setLevel(m.group(2));
			r.setDetail(m.group(3));
		}
		else {
			r.setTimestamp("");
			r.setLevel("");
			r.setDetail(line);
		}
		return r;
	}

	static String firstLine(File file) throws IOException {
		if (!file.exists())
			return null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line = r.readLine();
			// An empty file answers "" rather than null, so it is told apart from a missing one.
			return line == null ? "" : line;
		}
	}

	static void stop(UserContext uc) {
		// Interrupting ends the loop at its next check or during its sleep. Closing the stream
		// ends a read that is still pending with an IOException.
		if (uc.getLogThread() != null)
			uc.getLogThread().interrupt();
		try {
			if (uc.getCurrentLogStream() != null)
				uc.getCurrentLogStream().close();
		}
		catch (IOException e) {
		}
		uc.setLogThread(null);
		uc.setCurrentLogStream(null);
	}

	static LogSummary read(UserContext uc, File file) throws IOException {
		// Locking the session serializes a session's reads, so two requests cannot both start a
		// tail thread.
		synchronized (uc) {
			LogSummary summary = new LogSummary();
			summary.setName(file.getName());
			String first = firstLine(file);
			// Reading starts over on another path, on a missing file, or on a changed first line.
			// A file that is rewritten from the start gets a new first line.
			boolean restart = !file.getAbsolutePath().equals(uc.getLogFileName()) || first == null
					|| !first.equals(uc.getFirstRow());
			uc.setLastFileCheck(System.currentTimeMillis());
			// Always true, so the client replaces its whole list. Reading the same file answers
			// everything gathered so far, not only the new lines.
			summary.setNewFile(true);
			if (!restart) {
				summary.setRecords(uc.getAllRecords());
				return summary;
			}
			// The old thread and stream are stopped before the records are cleared, so the old
			// file's thread stops adding to the list.
			stop(uc);
			uc.clearRecords();
			uc.setLogFileName(file.getAbsolutePath());
			uc.setFirstRow(first);
			// A missing file answers an empty array. Because the stored first line stays null,
			// every later read restarts until the file exists.
			if (first == null) {
				summary.setRecords(ManagementServiceImpl.LOG_RECORD_TEMPLATE);
				return summary;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(new TailInputStream(new FileInputStream(file)),
					StandardCharsets.UTF_8));
			// The reader is kept in the session so stop can close it.
			uc.setCurrentLogStream(reader);
			// The backlog is read inside the request, up to the first null from readLine.
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				uc.addRecord(parse(line));
			summary.setRecords(uc.getAllRecords());
			Thread thread = new Thread(() -> {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						String line = reader.readLine();
						// At the current end, the thread polls every 500 ms.
						if (line == null)
							Thread.sleep(500);
						else
							uc.addRecord(parse(line));
					}
				}
				catch (IOException | InterruptedException e) {
					// the stream was closed or the session moved to another file
				}
			}, "log " + file.getName());
			// As a daemon thread, it does not keep the JVM alive.
			thread.setDaemon(true);
			uc.setLogThread(thread);
			thread.start();
			return summary;
		}
	}
}
