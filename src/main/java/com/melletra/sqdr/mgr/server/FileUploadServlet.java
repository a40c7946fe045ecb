/*
 * Receives a multipart upload of table names and keeps the parsed tables for the session named by
 * the "sid" cookie, so that the next addPublication call with a null table list can use them. The
 * tables sit in a static map keyed by session id. ManagementServiceImpl.addPublication removes
 * them through takeUpload, so each upload is used at most once. Both success and failure come back
 * as a plain text body.
 */
package com.melletra.sqdr.mgr.server;

import com.melletra.sqdr.mgr.client.Table;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Takes the Add Publication dialog's "Import File" (part "uploader"): one table a line, as
 * SCHEMA.TABLE, optionally followed by its journal. The tables wait for the session's next
 * addPublication call, which the dialog makes with a null table list.
 */
public class FileUploadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so the servlet and ManagementServiceImpl reach the same map; every access locks the
	 * map itself. A second upload from a session before it is taken replaces the first.
	 */
	private static final Map<String, Table[]> uploads = new HashMap<String, Table[]>();

	static Table[] takeUpload(String sessionId) {
		synchronized (uploads) {
			// Removing rather than reading means a second addPublication with a null list fails
			// unless the file is uploaded again.
			Table[] tables = uploads.remove(sessionId);
			if (tables == null)
				throw new IllegalArgumentException("No import file was uploaded.");
			return tables;
		}
	}

	static Table[] parse(BufferedReader reader) throws IOException {
		List<Table> tables = new ArrayList<Table>();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// Splits on runs of whitespace, commas or semicolons, so "LIB.ORDERS, JRN1" gives
			// ["LIB.ORDERS", "JRN1"]; a blank line trims to "" and splits to [""], which the next
			// test skips.
			String[] words = line.trim().split("[\\s,;]+");
			if (words[0].length() == 0 || words[0].startsWith("#"))
				continue;
			int dot = words[0].indexOf('.');
			// Rejects a first word with no dot (-1) or with a leading dot (0); only the first dot
			// splits, so "A.B.C" gives schema "A" and name "B.C".
			if (dot < 1)
				throw new IOException("Not SCHEMA.TABLE: " + line);
			Table t = new Table();
			t.setSchema(words[0].substring(0, dot));
			t.setName(words[0].substring(dot + 1));
			// A second word becomes the journal; any further words are ignored.
			if (words.length > 1)
				t.setJournal(words[1]);
			tables.add(t);
		}
		return tables.toArray(new Table[tables.size()]);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html");
		String sessionId = null;
		// If several cookies are named "sid", the last one wins.
		for (int i = 0; request.getCookies() != null && i < request.getCookies().length; i++) {
			Cookie c = request.getCookies()[i];
			if ("sid".equals(c.getName()))
				sessionId = c.getValue();
		}
		try {
			Part part = request.getPart("uploader");
			if (sessionId == null || part == null)
				throw new IOException("no session or no file");
			Table[] tables = parse(new BufferedReader(new InputStreamReader(part.getInputStream(), StandardCharsets.UTF_8)));
			synchronized (uploads) {
				uploads.put(sessionId, tables);
			}
			response.getWriter().print("Upload OK: " + tables.length + " table(s)");
		}
		catch (Exception e) {
			response.getWriter().print(e.getMessage());
		}
	}
}
