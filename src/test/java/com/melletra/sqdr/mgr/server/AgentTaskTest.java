/*
 * Drives agent lifecycle tasks and agent deletion through the service, using the inherited
 * session, home folder and schema. The first test sets the startup mode and then starts, stops,
 * restarts, quiesces and disables one local agent, waiting after each step for the state its row
 * reaches. The second test deletes a local agent together with a remote child.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.StartupOption;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AgentTaskTest extends ServerTestBase {

	@Test
	public void tasksReachTheRegistryThroughTheLaunchAgent() throws Exception {
		AgentInfo agent = localAgent();
		startLaunchAgent();
		StartupOption warm = new StartupOption();
		warm.setMode(StartupOption.Mode.WARM);
		assertEquals(1, service.setStartupMode(sid, agent, warm));
		assertEquals(1, service.startAgent(sid, new AgentInfo[] { agent }));
		awaitState(agent.getId(), 1);
		// The agent's own log must record Warm mode, which shows that the mode set before the
		// start reached the launched agent.
		String log = new String(Files.readAllBytes(new File(agent.getDirectory(), "capture_agent0.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("started in Warm mode"));
		service.stopAgent(sid, new AgentInfo[] { agent });
		awaitState(agent.getId(), 2);
		service.startAgent(sid, new AgentInfo[] { agent });
		awaitState(agent.getId(), 1);
		assertEquals(1, service.quiesceAgent(sid, agent));
		awaitState(agent.getId(), 2);
		service.disableAgent(sid, new AgentInfo[] { agent });
		awaitState(agent.getId(), 3);
		assertTrue(new File(home, "sq_launcher0.log").exists());
	}

	@Test
	public void deleteRemovesLocalAgentsWithTheirDependents() throws Exception {
		AgentInfo remote = remoteAgent(schema + "r");
		AgentInfo local = localAgent("logLevel", "INFO");
		assertEquals(9, local.getType());
		assertEquals(null, remote.getDirectory());
		File folder = new File(local.getDirectory());
		assertTrue(new File(folder, "sqagent.properties").exists());
		// Makes the local agent the remote agent's parent, so one delete call covers a parent and
		// its child.
		sql(URL, "UPDATE " + schema + ".sq_agents SET parentid = '" + local.getId() + "' WHERE agentid = '" + remote.getId() + "'");
		// a grouping lists the parent before its child
		assertEquals(2, service.deleteAgent(new AgentInfo[] { local, remote }, sid));
		// Deleting a local agent removes its whole directory, including the sqagent.properties
		// checked above.
		assertFalse(folder.exists());
		// Of the agents present before the delete, only one remains.
		assertEquals(1, service.getAgents(sid).length);
		// unregistering leaves the remote agent's control tables alone
		sql(URL, "SELECT 1 FROM " + schema + "r.sq_workers");
	}
}
