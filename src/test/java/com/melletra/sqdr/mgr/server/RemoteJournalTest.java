/*
 * Covers remote journal mappings in two ways: adding, changing and deleting them through the
 * service on a seeded agent, and reading the remote journal list that JournalInfo parses out of a
 * raw byte buffer.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.as400.access.AS400Text;
import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.RemoteJournal;

import java.nio.ByteBuffer;

import org.junit.Test;

public class RemoteJournalTest extends ServerTestBase {

	@Test
	public void mappingIsAddedChangedAndDeleted() throws Exception {
		AgentInfo agent = seededAgent();
		RemoteJournal r = new RemoteJournal();
		r.setName("LIB1.JRN1");
		r.setHost("remote1");
		r.setRdb("RDB1");
		r.setJrnlib("RLIB");
		r.setJrnname("RJRN");
		r.setUid("USR");
		r.setCred("pw");
		r.setRschema("SQDR");
		// Sending a mapping again with the same name LIB1.JRN1 replaces it, so one entry remains
		// and its host reads remote2.
		service.configureRemoteJournal(agent, sid, r);
		r.setHost("remote2");
		service.configureRemoteJournal(agent, sid, r);
		RemoteJournal[] configured = service.getConfiguredRemoteJournals(agent, sid);
		assertEquals(1, configured.length);
		assertEquals("remote2", configured[0].getHost());
		assertEquals("RJRN", configured[0].getJrnname());
		// A mapping with only its name set deletes the entry of that name.
		RemoteJournal delete = new RemoteJournal();
		delete.setName("LIB1.JRN1");
		service.configureRemoteJournal(agent, sid, delete);
		assertEquals(0, service.getConfiguredRemoteJournals(agent, sid).length);
	}

	@Test
	public void journalInformationListsItsRemoteJournals() {
		// Each element holds an 18-byte RDB name, a 10-byte journal and a 10-byte library, 38
		// bytes of text.
		AS400Text text = new AS400Text(38);
		ByteBuffer b = ByteBuffer.allocate(640);
		b.putInt(0, 640).putInt(4, 640).putInt(8, 500).putInt(448, 1);
		// key entry at 504: key 3, data offset 24, CCSID part 4, two elements of 40 bytes
		b.putInt(504, 3).putInt(508, 24).putInt(512, 4).putInt(516, 2).putInt(520, 40);
		// Element data starts at 504 + 24 + 4 = 532, and the second element follows 40 bytes later
		// at 572, two bytes beyond its 38 bytes of text.
		b.position(532);
		b.put(text.toBytes(String.format("%-18s%-10s%-10s", "RDB1", "RJRN1", "RLIB1")));
		b.position(572);
		b.put(text.toBytes(String.format("%-18s%-10s%-10s", "RDB2", "RJRN2", "RLIB2")));
		RemoteJournal[] remote = new JournalInfo(b.array(), 640).getRemoteJournals();
		assertEquals(2, remote.length);
		assertEquals("RDB2", remote[1].getRdb());
		assertEquals("RJRN2", remote[1].getJrnname());
		// Padding is trimmed, so "RDB1" padded to 18 bytes comes back as RDB1, and toString gives
		// library/journal@rdb.
		assertEquals("RLIB1/RJRN1@RDB1", remote[0].toString());
		// Setting the int at offset 4 to 700, more than the 640 bytes passed in, makes
		// getRemoteJournals return null.
		b.putInt(4, 700);
		assertNull(new JournalInfo(b.array(), 640).getRemoteJournals());
	}
}
