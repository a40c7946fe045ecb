/*
 * Runs SQL and manages trusted certificates through ManagementServiceImpl against a live
 * PostgreSQL control center, using the per-test home, schema and session that ServerTestBase
 * builds. runQuery answers with a String table: for a query, row 0 holds the column labels and
 * each later row holds values as text; for an update, row 0 is null and row 1 carries a message.
 * The query test sends SQL over a direct JDBC connection (null agent) and then over a seeded
 * agent's control and source databases. The certificate test points the JVM trust store property
 * at a file in the home and restores the property afterwards.
 */
package com.melletra.sqdr.mgr.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melletra.sqdr.mgr.client.AgentInfo;
import com.melletra.sqdr.mgr.client.CertificateInfo;

import java.io.File;

import org.junit.Test;

public class QueryCertTest extends ServerTestBase {

	/**
	 * A certificate on one line, with no line breaks between the markers and the base64 body; the
	 * test below expects saveCertificate to accept it and expects its description to contain
	 * CN=sqdr-test.
	 */
	static final String PEM = "-----BEGIN CERTIFICATE-----MIIDCTCCAfGgAwIBAgIUULNWH6vSXbRKDMumE+2WP5p6xDgwDQYJKoZIhvcNAQELBQAwFDESMBAGA1UEAwwJc3Fkci10ZXN0MB4XDTI2MTIxMjA2MjQwNloXDTI3MDExMTA2MjQwNlowFDESMBAGA1UEAwwJc3Fkci10ZXN0MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3vXnei4XtTY7JDUaU0NFdtdXF6y7t64utGVC7wdF8uwQ4O3pbpJuHrOhHTfNEWxNwcRkex498nYSVvu4jBLWdnZbyeK3hhjnbReD3DytXanxBNqsTFAk8YXj/Htuyy4XTW8D7CdK0gHPqktnRans+3LI5kOojOKLNY7r0yRTEtlwh/tjMOFuXCE8dbl+de1TDBk4nYDQswiXndCmLwKbv5BK9M1OkJLlO9F4P/1/skzGN5AsbKSzPWYuMDJo4CaKgvmOcRolSZ8tzGa1HiFK8uH+ZiWSJIxELs6rODdqcvidJgxInWR91UqByuGJxiMiFaWmMRYpFPwjeX9scf8CrwIDAQABo1MwUTAdBgNVHQ4EFgQUwjQY2csXmU86uB9TGByR2cPlLy0wHwYDVR0jBBgwFoAUwjQY2csXmU86uB9TGByR2cPlLy0wDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAXb1MPrQWl7+vJQ1sfpbItV0JJa2DAysqZ854KMRBNUeNGYufetr8zBv9Flf0tuK3gHaiVeDgQ++gcRPDmikstFyGmWISMjDTRTiXSPrIeLxpwMVZATO4h3vsSPui5/GexEkjwq+0jO2sumQ85GyGWagAFAWJKWXWVrCaE8pEMh8Jf47D/GgFLADQi58R1C4xeIbDgrttFEwUw+JuuylEF3TXIAwapWtadW53M6RL/VP0IIrH7kEPIP3vUcn6nFOZeWHP/wyC1pH2lqeOpiRGxaKvuK4DVFxr0IksfzLuQjEdiUXNAmrTg/rHWUBtHo6qOJpph/hB44/dCd8bXOQhuw==-----END CERTIFICATE-----";

	@Test
	public void queriesThroughCustomAndAgentConnections() throws Exception {
		// With no agent, the driver, URL, user and password given here open the connection; the
		// integer literal comes back as the string "1".
		String[][] rows = service.runQuery(null, true, sid, "org.postgresql.Driver", URL, USER, PASSWORD,
				"SELECT 1 AS one, 'x' AS two");
		assertArrayEquals(new String[] { "one", "two" }, rows[0]);
		assertArrayEquals(new String[] { "1", "x" }, rows[1]);
		AgentInfo agent = seededAgent();
		// seededAgent registers its control tables in schema + "a", so the table is qualified that
		// way; a length of 3 is the header row plus two workers, and W1 sorts first into rows[1].
		rows = service.runQuery(agent, true, sid, null, null, null, null, "select workerid from " + schema + "a.sq_workers order by 1");
		assertEquals(3, rows.length);
		assertEquals("W1", rows[1][0]);
		// An update has no header, so rows[0] is null; the message counts the two workers the
		// select above returned, since no WHERE clause limits it.
		rows = service.runQuery(agent, true, sid, null, null, null, null, "update " + schema + "a.sq_workers set status = 'Offline'");
		assertNull(rows[0]);
		assertEquals("2 row(s) affected.", rows[1][0]);
		// the source database of the agent: its schema holds the source tables
		rows = service.runQuery(agent, false, sid, null, null, null, null, "select count(*) from " + schema + "asrc.orders");
		// Even a count comes back as text, here "0".
		assertEquals("0", rows[1][0]);
		try {
			// The database's own syntax error reaches the caller as an IllegalArgumentException
			// that carries the driver's message.
			service.runQuery(agent, true, sid, null, null, null, null, "selec 1");
			fail("a syntax error ran");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("syntax error"));
		}
	}

	@Test
	public void certificatesAreAddedListedAndDeleted() throws Exception {
		// The home is a fresh temporary folder, so the store file does not exist yet and the first
		// listing is empty; teardown deletes the folder with the store.
		File store = new File(home, "trust.store");
		String old = System.getProperty("javax.net.ssl.trustStore");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		try {
			assertEquals(0, service.getCertificates(sid).length);
			CertificateInfo cert = new CertificateInfo();
			cert.setAlias("test");
			cert.setCertString(PEM);
			service.saveCertificate(sid, cert);
			CertificateInfo[] listed = service.getCertificates(sid);
			assertEquals(1, listed.length);
			assertEquals("test", listed[0].getAlias());
			assertTrue(listed[0].getDescription().contains("CN=sqdr-test"));
			// The same alias with a body that is not a certificate must be refused with a
			// non-empty message.
			cert.setCertString("-----BEGIN CERTIFICATE-----garbage-----END CERTIFICATE-----");
			try {
				service.saveCertificate(sid, cert);
				fail("a malformed certificate was stored");
			}
			catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().length() > 0);
			}
			// A null element in the selection is passed on purpose: deletion must skip it and
			// remove only the listed entry.
			service.deleteCertificates(sid, new CertificateInfo[] { listed[0], null });
			assertEquals(0, service.getCertificates(sid).length);
		}
		finally {
			// System properties are shared by the whole JVM, so the old value is put back, or
			// cleared if there was none, before later tests run.
			if (old == null)
				System.clearProperty("javax.net.ssl.trustStore");
			else
				System.setProperty("javax.net.ssl.trustStore", old);
		}
	}
}
