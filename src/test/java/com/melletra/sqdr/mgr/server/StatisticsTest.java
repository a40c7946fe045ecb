/*
 * Reads statistics of a seeded agent with getStatistics, checking sorting by column position, a
 * component and name filter, and paging by Range.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;

import com.google.gwt.view.client.Range;
import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.Statistic;

import org.junit.Test;

public class StatisticsTest extends ServerTestBase {

	@Test
	public void filterSortAndPage() throws Exception {
		AgentInfo agent = seededAgent();
		// The sort argument is an ORDER BY clause that uses column positions.
		Statistic[] first = service.getStatistics(agent, sid, "", "", new Range(0, 20), " ORDER BY 7  DESC,8  DESC,1 ASC,2 ASC");
		assertEquals(20, first.length);
		assertEquals(30, first[0].getCount());
		assertEquals("2026-12-07", first[0].getStatdate());
		assertEquals(Integer.valueOf(6), first[0].getStathour());
		assertEquals(Double.valueOf(15.0), first[0].getAvg());
		Statistic[] capture = service.getStatistics(agent, sid, "cap", "ROWS1", new Range(0, 20), "");
		assertEquals(5, capture.length);
		assertEquals("CAPTURE", capture[0].getComponent());
		// Range(25, 20) starts at row 25 and asks for 20 rows but gets 5, so 30 rows match, the
		// total that first[0].getCount reported; a null sort is allowed.
		Statistic[] last = service.getStatistics(agent, sid, "", "", new Range(25, 20), null);
		assertEquals(5, last.length);
		assertEquals("2026-12-07", last[4].getStatdate());
	}
}
