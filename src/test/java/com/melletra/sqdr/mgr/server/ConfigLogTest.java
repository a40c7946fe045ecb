/*
 * Checks agent configuration and log handling through the service. The tests replace an agent's
 * property rows, read a log file into parsed records, and collect logs into a zip that is also
 * uploaded to a local FTP server. Each test uses the inherited service, session, home folder and
 * schema. The write helper at the end creates or appends log text before each read.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.LogSummary;
import com.melletra.sqdr.mgr.client.Status;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

public class ConfigLogTest extends ServerTestBase {

	@Test
	public void propertiesAreReplacedAsAWhole() throws Exception {
		AgentInfo agent = service.getAgents(sid)[0];
		String[][] rows = service.getProperties(agent, sid);
		assertEquals("controlDbDriver", rows[0][0]);
		service.setProperties(agent, sid, new String[][] { { "logLevel", "FINE" }, { "controlDbUrl", URL }, { "userId", USER },
				{ "password", PASSWORD }, { "controlDbSchema", schema } });
		rows = service.getProperties(agent, sid);
		// Exactly the five rows sent are stored, so setProperties drops every row not in the call.
		// logLevel comes back at index 2, not its input index 0, so the read order is not the
		// write order.
		assertEquals(5, rows.length);
		assertArrayEquals(new String[] { "logLevel", "FINE" }, rows[2]);
		// a running local agent restarts through the task table; the remote one does not
		AgentInfo remote = remoteAgent(schema + "a");
		service.setProperties(remote, sid, new String[][] { { "logLevel", "INFO" } });
		// There is no WHERE clause, so every agent row in the schema becomes state 1 and type 9
		// before the second call on the remote agent.
		sql(URL, "UPDATE " + schema + ".sq_agents SET state = 1, agenttype = 9");
		service.setProperties(remote, sid, new String[][] { { "logLevel", "FINE" } });
		Status[] tasks = service.getTaskHistory(sid);
		// Across all three setProperties calls, exactly one task is recorded.
		assertEquals(1, tasks.length);
		assertEquals("Start Agent", tasks[0].getTask());
	}

	@Test
	public void logIsTailedFromTheFirstReadOn() throws Exception {
		AgentInfo launcher = service.getAgents(sid)[0];
		File log = new File(home, "sq_launcher0.log");
		write(log, false, "2026-12-12 06:00:00.000 INFO Launch Agent started\nplain line\n");
		LogSummary first = service.readLogFile(launcher, sid, "sq_launcher0.log");
		assertTrue(first.isNewFile());
		assertEquals(2, first.getRecords().length);
		assertEquals("INFO", first.getRecords()[0].getLevel());
		assertEquals("Launch Agent started", first.getRecords()[0].getDetail());
		assertEquals("2026-12-12 06:00:00.000", first.getRecords()[0].getTimestamp());
		// A line with no leading timestamp and level still becomes a record, with the whole line
		// as its detail.
		assertEquals("plain line", first.getRecords()[1].getDetail());
		write(log, true, "2026-12-12 06:00:01.000 SEVERE broken\n");
		Thread.sleep(1500);
		// a Refresh and a newly built panel's first read send the same call: each gets the whole log once
		LogSummary next = service.readLogFile(launcher, sid, "sq_launcher0.log");
		// Even after an earlier read, the call reports a new file and returns all three records,
		// not only the appended line.
		assertTrue(next.isNewFile());
		assertEquals(3, next.getRecords().length);
		assertEquals("SEVERE", next.getRecords()[2].getLevel());
		// A third read with nothing appended still returns all three records.
		assertEquals(3, service.readLogFile(launcher, sid, "sq_launcher0.log").getRecords().length);
		write(log, false, "2026-12-12 07:00:00.000 INFO rotated\n");
		// The overwrite cut the file to one line. A name with a leading ../ still reads the
		// launcher log in home, as the rotated record shows.
		LogSummary rotated = service.readLogFile(launcher, sid, "../sq_launcher0.log");
		assertTrue(rotated.isNewFile());
		assertEquals("rotated", rotated.getRecords()[0].getDetail());
	}

	@Test
	public void logsAreSavedAndSent() throws Exception {
		remoteAgent(schema + "a");
		write(new File(home, "sq_launcher0.log"), false, "2026-12-12 06:00:00.000 INFO started\n");
		String[] saved = service.savesLogs(sid, null);
		List<String> names = new ArrayList<String>();
		// savesLogs returns the zip's name, found in the downloads folder under home. Entries are
		// compared by base name, so folders inside the zip do not matter.
		try (ZipFile zip = new ZipFile(new File(new File(home, "downloads"), saved[0]))) {
			zip.stream().forEach(e -> names.add(new File(e.getName()).getName()));
		}
		assertTrue(names.toString(), names.contains("sq_launcher0.log") && names.contains("sqagent.properties"));
		assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("_control.txt")));

		File ftpHome = Files.createTempDirectory("ftp").toFile();
		new File(ftpHome, "sqdrdrop").mkdir();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Listens on the standard FTP control port at the loopback address, which is the host
		// later passed to sendsLogs.
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("support");
		// reserved URL characters in the password must reach the server as typed
		user.setPassword("se@c:r#t/1");
		user.setHomeDirectory(ftpHome.getPath());
		List<Authority> rights = new ArrayList<Authority>();
		rights.add(new WritePermission());
		user.setAuthorities(rights);
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			String[] sent = service.sendsLogs(sid, null, "support", "se@c:r#t/1", "127.0.0.1");
			assertTrue(sent[0], sent[0].startsWith("Sent "));
			File[] drops = new File(ftpHome, "sqdrdrop/sqdr").listFiles();
			assertEquals(1, drops.length);
			// The upload creates one folder under sqdrdrop/sqdr, and that folder holds two files.
			assertEquals(2, drops[0].listFiles().length);
			// without a sqdrdrop folder the folders and the upload both go under the root
			ControlCenter.deleteTree(new File(ftpHome, "sqdrdrop"));
			service.sendsLogs(sid, null, "support", "se@c:r#t/1", "127.0.0.1");
			drops = new File(ftpHome, "sqdr").listFiles();
			assertEquals(1, drops.length);
			assertEquals(2, drops[0].listFiles().length);
		}
		finally {
			// Runs even when an assertion fails, so the server releases the port and the temporary
			// tree is removed.
			ftp.stop();
			ControlCenter.deleteTree(ftpHome);
		}
	}

	/**
	 * With append false the file is truncated first. The writer closes before return, so the text
	 * is on disk before the service reads it.
	 */
	static void write(File file, boolean append, String text) throws Exception {
		try (Writer w = new FileWriter(file, append)) {
			w.write(text);
		}
	}
}
