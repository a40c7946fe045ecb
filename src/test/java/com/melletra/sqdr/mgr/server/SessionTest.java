/*
 * Checks sign-in and session validation, the order of the agent list, and the task history. A
 * wrong password and stale or null session ids must fail with IllegalArgumentException; the base's
 * session gives a context naming the user. The agent list always starts with the control center
 * entry, and registered agents follow it.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.SessionContext;
import com.melletra.sqdr.mgr.client.Status;

import org.junit.Test;

public class SessionTest extends ServerTestBase {

	@Test
	public void signInAndValidateSession() {
		try {
			// A wrong password fails with a message mentioning the password.
			service.login(USER, "wrong");
			fail("a wrong password signed in");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("password"));
		}
		SessionContext context = service.validateSession(sid);
		assertEquals(USER, context.getUser());
		assertNotNull(context.getServer());
		assertNotNull(context.getVersion());
		// A well-formed id that was never issued and a null id must both be refused with "not
		// valid".
		for (String stale : new String[] { "00000000-8888-FFFF-8BAD-CAFEF00D1111", null }) {
			try {
				service.validateSession(stale);
				fail("session " + stale + " was accepted");
			}
			catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().contains("not valid"));
			}
		}
	}

	@Test
	public void agentListStartsWithTheControlCenter() throws Exception {
		AgentInfo first = remoteAgent(schema + "a");
		AgentInfo second = remoteAgent(schema + "b");
		AgentInfo[] agents = service.getAgents(sid);
		// Three entries: the control center at index 0 with type 0 and id "0", then the two agents
		// registered above.
		assertEquals(3, agents.length);
		assertEquals(0, agents[0].getType());
		assertEquals("0", agents[0].getId());
		// The agent keeps type -9, the type remoteAgent passed to registerRemoteAgent.
		assertEquals(-9, first.getType());
		assertEquals(schema + "a", first.getAgentschema());
		assertEquals(2, second.getAgents());
		assertEquals(2, second.getState());
		// Both agents use the same database, host and port and differ only in schema, yet they
		// must still get distinct names.
		assertTrue(!first.getName().equals(second.getName()));
	}

	@Test
	public void taskHistoryShowsEachChangeOnce() throws Exception {
		AgentInfo agent = remoteAgent(schema + "a");
		assertEquals(0, service.getTaskHistory(sid).length);
		// startAgent returns the number of agents queued, here one.
		assertEquals(1, service.startAgent(sid, new AgentInfo[] { agent }));
		Status[] history = service.getTaskHistory(sid);
		assertEquals(1, history.length);
		assertEquals("Start Agent", history[0].getTask());
		assertEquals(agent.getName(), history[0].getObject());
		assertEquals("Queued", history[0].getStatus());
		assertEquals(USER, history[0].getUser());
		// A second call returns nothing, since each change is reported only once.
		assertEquals(0, service.getTaskHistory(sid).length);
	}
}
