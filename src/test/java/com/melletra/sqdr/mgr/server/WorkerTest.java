/*
 * Reads and changes the workers of a seeded agent through the service. getWorkerDetail returns a
 * row for the agent first and then one row per worker. Offline and standby take an array of worker
 * names, and the metadata call writes a file into home/downloads and returns its name.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.WorkerDetail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WorkerTest extends ServerTestBase {

	@Test
	public void workerDetailStartsWithTheAgentRow() throws Exception {
		AgentInfo agent = seededAgent();
		WorkerDetail[] rows = service.getWorkerDetail(agent, sid);
		assertEquals(3, rows.length);
		// The agent row's count equals the number of rows returned, 3.
		assertEquals(3, rows[0].getCount());
		assertTrue(rows[0].isHaFailoverCapable());
		assertEquals("Capture Agent", rows[0].getComponent());
		assertEquals("Server Status", rows[0].getStatusname());
		assertEquals("Stopped", rows[0].getValue());
		assertEquals("W1", rows[1].getComponent());
		assertEquals("Worker Status", rows[1].getStatusname());
		assertEquals("Active", rows[1].getValue());
	}

	@Test
	public void stoppedLocalAgentShowsNoActiveListener() throws Exception {
		// This local agent is never started, so its first row is its TCP listener and that row
		// does not read Active.
		AgentInfo local = localAgent();
		WorkerDetail[] rows = service.getWorkerDetail(local, sid);
		assertEquals("Agent", rows[0].getComponent());
		assertEquals("TCP Listener", rows[0].getStatusname());
		assertFalse("Active".equals(rows[0].getValue()));
	}

	@Test
	public void offlineStandbyAndMetadataActOnTheNamedWorkers() throws Exception {
		AgentInfo agent = seededAgent();
		// A name given twice counts as one worker taken offline.
		assertEquals(1, service.offlineWorker(agent, sid, new String[] { "W2", "W2" }));
		// Standby returns its count as the string "1", and only W1 can take it: W2 is refused
		// because it lacks HA failover.
		assertEquals("1", service.setWorkerStandbyMode(agent, sid, new String[] { "W1" }));
		try {
			service.setWorkerStandbyMode(agent, sid, new String[] { "W2" });
			fail("standby of a worker without HA failover");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("HA failover"));
		}
		WorkerDetail[] rows = service.getWorkerDetail(agent, sid);
		// Rows follow the worker order: W1 is on standby and W2 is offline.
		assertEquals("Standby", rows[1].getValue());
		assertEquals("Offline", rows[2].getValue());
		// Only the named workers are written, so the file mentions W1 and its tables and nothing
		// about W2.
		String name = service.getWorkerMetadata(agent, sid, new String[] { "W1" }, -1L);
		String text = new String(Files.readAllBytes(new File(new File(home, "downloads"), name).toPath()), "UTF-8");
		assertTrue(text, text.contains("Worker: W1") && text.contains("tables: APP.T01"));
		assertFalse(text.contains("W2"));
	}
}
