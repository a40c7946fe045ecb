/*
 * Lists, changes and validates subscriptions of a seeded agent through the service. Every row
 * carries in getCount the total number of rows that match the filters, so a single page shows the
 * total. Calls take a group, a source-schema filter and a name pattern. A selection is either an
 * explicit array or null, which means every matching row.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gwt.view.client.Range;
import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.Group;
import com.melletra.sqdr.mgr.client.Subscription;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SubscriptionTest extends ServerTestBase {

	@Test
	public void listPagesSortsAndFilters() throws Exception {
		AgentInfo agent = seededAgent();
		// Range(20, 20) over 26 matching rows returns 26 - 20 = 6 rows.
		Subscription[] page = service.getSubscriptions(agent, sid, new Range(20, 20), false, " ORDER BY 1 ASC,3 ASC,2 ASC", null, "", "");
		assertEquals(6, page.length);
		assertEquals(26, page[0].getCount());
		assertEquals(1, page[0].getCurrent());
		// With the flag set to true the total is 27 rather than 26, so that flag brings in one
		// more row.
		Subscription[] sorted = service.getSubscriptions(agent, sid, new Range(0, 20), true, " ORDER BY 5 ASC", null, "", "");
		assertEquals(27, sorted[0].getCount());
		assertEquals(Integer.valueOf(1), sorted[0].getTxs());
		Group[] groups = service.getGroups(agent, sid, false);
		assertEquals(2, groups.length);
		assertEquals("HR", groups[0].getGroup());
		// The same flag lifts the group count from 2 to 3.
		assertEquals(3, service.getGroups(agent, sid, true).length);
		// The sort argument is not a valid ORDER BY clause, yet the test expects the call to
		// return the filtered rows; group SALES, source filter "ap" and name pattern "T1%" leave 5
		// rows, with T10 first.
		Subscription[] filtered = service.getSubscriptions(agent, sid, new Range(0, 20), false, "; DROP TABLE x", groups[1], "ap", "T1%");
		assertEquals(5, filtered.length);
		assertEquals("SALES", filtered[0].getGroup());
		assertEquals("T10", filtered[0].getName());
	}

	@Test
	public void onlineOfflineDeleteAndDeleteGroup() throws Exception {
		AgentInfo agent = seededAgent();
		Group[] groups = service.getGroups(agent, sid, false);
		Subscription[] rows = service.getSubscriptions(agent, sid, new Range(0, 2), false, null, null, "", "");
		// The same row twice plus a null counts as one changed subscription.
		assertEquals(1, service.offlineSubscription(agent, sid, new Subscription[] { rows[0], rows[0], null }, false, null, "", ""));
		// Once taken offline, the first row reads state 8.
		assertEquals(8, service.getSubscriptions(agent, sid, new Range(0, 1), false, null, null, "", "")[0].getState());
		// a null selection means every row matching the filters
		assertEquals(12, service.offlineSubscription(agent, sid, null, false, groups[0], "", ""));
		assertEquals(12, service.onlineSubscription(agent, sid, null, false, groups[0], "", ""));
		assertEquals(1, service.deleteSubscription(agent, sid, new Subscription[] { rows[1] }, false, null, "", ""));
		// Deleting one subscription lowers the total from 26 to 25.
		assertEquals(25, service.getSubscriptions(agent, sid, new Range(0, 1), false, null, null, "", "")[0].getCount());
		assertEquals(1, service.deleteGroup(agent, sid, new Group[] { groups[1] }));
		// Deleting the SALES group removes its subscriptions: 25 - 11 = 14 rows went with it.
		assertEquals(11, service.getSubscriptions(agent, sid, new Range(0, 1), false, null, null, "", "")[0].getCount());
		try {
			// A null group in the array is refused with "No group".
			service.deleteGroup(agent, sid, new Group[] { null });
			fail("a null group was deleted");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("No group"));
		}
	}

	@Test
	public void validateAlterForceAndMetadata() throws Exception {
		AgentInfo agent = seededAgent();
		String src = schema + "asrc";
		// With the last argument false the report only describes each table and flags nothing, so
		// both subscriptions stay current; set to true, it flags the one that differs.
		String report = service.validateMetaData(agent, sid, null, false, null, src, "", false);
		assertTrue(report, report.contains(src + ".orders: matches"));
		assertTrue(report, report.contains(src + ".customers: differs"));
		assertTrue(report, report.contains("2 subscription(s) checked."));
		assertEquals(2, count(agent, src, 1));
		report = service.validateMetaData(agent, sid, null, false, null, src, "", true);
		assertTrue(report, report.contains("1 flagged"));
		assertEquals(1, count(agent, src, 1));
		// The "ord" name filter limits the new generation to orders, leaving no current
		// subscription in src.
		report = service.forceNewGeneration(agent, sid, null, false, null, src, "ord");
		assertTrue(report, report.contains("1 flagged"));
		assertEquals(0, count(agent, src, 1));
		// The file goes into home/downloads and its name is returned; each line is tab separated
		// as group, schema and table, and the "cust" filter keeps orders out.
		String name = service.getSubscriptionMetadata(agent, sid, null, -1L, false, null, src, "cust");
		String text = new String(Files.readAllBytes(new File(new File(home, "downloads"), name).toPath()), "UTF-8");
		assertTrue(text, text.contains("SALES\t" + src + "\tcustomers"));
		assertTrue(!text.contains("orders"));
	}

	/**
	 * Counts the subscriptions in source schema src whose current flag equals the given value,
	 * looking only at the first 20 rows.
	 */
	private int count(AgentInfo agent, String src, int current) {
		int n = 0;
		for (Subscription s : service.getSubscriptions(agent, sid, new Range(0, 20), false, null, null, src, ""))
			n += s.getCurrent() == current ? 1 : 0;
		return n;
	}
}
