/*
 * Packs files into a ZIP archive, either as a named file or onto any output stream. It also opens
 * an FTP upload stream after creating the target folders, and runs IBM i commands through JDBC to
 * build and copy a save file. As main shows, getFtpOutputStream returns the stream that the stream
 * form of zipUpFiles writes and closes. The static helpers share agentSchema, which createSaveFile
 * or deleteSaveFile set before executeCommand uses it to qualify the QCMDEXC call. The log methods
 * have empty bodies, so callers see only thrown exceptions or lines printed to a given
 * PrintStream.
 */
package com.melletra.sqdr.mgr.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class LogCollector
{
    /****************************************************************************************************
    * Constants                                                                                         *
    ****************************************************************************************************/
    protected static final String CLASS = "LogCollector";
    /**
     * Pattern for method tags; method() fills {0} with a name, giving "LogCollector.zipUpFiles:"
     * for zipUpFiles.
     */
    private static final String METHOD      = "LogCollector.{0}:";
    private static final String SEVERE      = "SEVERE";
    private static final String FINEST      = null;

	/****************************************************************************************************
    * Variables                                                                                         *
    ****************************************************************************************************/
	private static String[] mArgs = new String[1];

	/**
	 * Synchronized because every call writes the one shared mArgs array before formatting it.
	 */
	private synchronized static final String method( String fmtText , String arg )
	{
		mArgs[0] = arg;
		return MessageFormat.format( fmtText, mArgs );
	}

	/**
	 * Each entry is named with the path string exactly as passed. If a file cannot be opened, the
	 * error is rethrown and the archive keeps the entries written so far.
	 */
	public void zipUpFiles(String archiveName, String[] files) throws IOException {
		 String metodo = "zipUpFiles";
		// append false replaces any existing archive with this name.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archiveName, false)))
		{
		    for (int i=0; i<files.length; i++) {
		    	try (FileInputStream in = new FileInputStream(files[i])) {
		    		// Add ZIP entry to output stream.
		    		out.putNextEntry(new ZipEntry(files[i]));
		    		// Transfer bytes from the file to the ZIP file
		    		byte[] buf = new byte[1024];
		    		int len;
		    		// read returns -1 at the end of the file, which ends the copy; up to 1024
		    		// bytes move per pass.
		    		while ((len = in.read(buf)) > 0) {
		    			out.write(buf, 0, len);
		    		}
		    		// Complete the entry
		    		out.closeEntry();
		    	}
		    }
		}
		catch( IOException e )
		{
			log( SEVERE , method(METHOD, "zipUpFiles" ), e );
			throw e;
		}
	}

	/**
	 * Empty body, so calls that pass an exception record nothing.
	 */
	private void log(String level, String method, Exception e) {
	}

	/**
	 * Also empty, so message-level calls record nothing.
	 */
	private void log(String level, String method, String message) {
	}

		/**
		 * Entries take only the file name, so two files with the same name in different folders
		 * give duplicate entries. The passed stream is closed when done, also after a failure.
		 */
		public void zipUpFiles(OutputStream os, File[] files) throws IOException {
			 String metodo = "zipUpFiles";
			try (ZipOutputStream out = new ZipOutputStream(os))
			{
			    for (int i=0; i<files.length; i++) {
			    	try (FileInputStream in = new FileInputStream(files[i])) {
			    		// Add ZIP entry to output stream.
			    		out.putNextEntry(new ZipEntry(files[i].getName()));
			    		// Transfer bytes from the file to the ZIP file
			    		byte[] buf = new byte[1024];
			    		int len;
			    		while ((len = in.read(buf)) > 0) {
			    			out.write(buf, 0, len);
			    		}
			    		// Complete the entry
			    		out.closeEntry();
			    	}
			    }
			}
			catch( IOException e )
			{
				log( SEVERE , method(METHOD, "zipUpFiles" ), e );
				throw e;
			}
	}

	/**
	 * Works in two phases. When dirName is given, an FTP session on port 21 creates topLevelName
	 * and dirName, below the sqdrdrop folder if the server has one. Any exception there resets
	 * dirName to null, so the file goes straight under that base. Then an ftp URL with the encoded
	 * credentials opens the upload stream, which belongs to the caller. For example, extraDir
	 * "/sqdrdrop", topLevelName "top", dirName "dir" and file "a.zip" give the path
	 * "/sqdrdrop/top/dir/a.zip".
	 */
	public OutputStream getFtpOutputStream(String server, String topLevelName,
			String dirName, String file, String user, String password, String options) throws IOException
	{
        String metodo = "getFtpOutputStream";
        String extraDir = "";
        
        if (dirName != null)
        {
	        FTPClient ftpClient = new FTPClient();
	        try {
	            ftpClient.connect(server, 21);
	            int replyCode = ftpClient.getReplyCode();
	            // A refused connection or a failed login is only logged; dirName stays set, so the
	            // URL below still names the folder path.
	            if (!FTPReply.isPositiveCompletion(replyCode)) {
	                log(FINEST, method(METHOD, "getFtpOutputStream" ), "Operation failed. Server reply code: " + replyCode);
	            } else {
	                boolean success = ftpClient.login(user, password);
	                if (!success) {
	                    log(FINEST, method(METHOD, "getFtpOutputStream" ), "Could not login to the server");
	                } else {
	                    // Put everything below sqdrdrop when the server has that folder.
	                    try {
	                        // A successful change moves the session into sqdrdrop, so the folders
	                        // below are made inside it and the URL path gains the same prefix.
	                        if (ftpClient.changeWorkingDirectory("sqdrdrop"))
	                            extraDir = "/sqdrdrop";
	                    } catch (Exception e) {
	                        extraDir = "";
	                    }
	                	// If topLevelName is missing it is made and then entered, so dirName is
	                	// created inside it.
	                	if(! ftpClient.changeWorkingDirectory(topLevelName)) {
	                		ftpClient.makeDirectory(topLevelName);
	                		ftpClient.changeWorkingDirectory(topLevelName);
	                	}
	                	// dirName only needs to exist; the session ends next, so it is not
	                	// entered.
	                	if(! ftpClient.changeWorkingDirectory(dirName)) {
	                		ftpClient.makeDirectory(dirName);
	                	}
	                    ftpClient.logout();
	                    ftpClient.disconnect();
	                }
	            }
	        } catch (Exception e) {
	        	// Ignore all errors and just proceed.
                dirName = null;
                log( FINEST , method(METHOD, "getFtpOutputStream" ), e );
	        } finally {
	            // Disconnects when the session was left open, for example after a refused login or
	            // an exception.
	            if (ftpClient.isConnected()) {
	                try { ftpClient.disconnect(); } catch (IOException e) { }
	            }
	        }
        }

        try {
    		// options follow a semicolon after the path, as in ";type=i" for a binary transfer in
    		// the ftp URL form.
    		String path = extraDir + "/" + (dirName != null ? topLevelName + "/" + dirName + "/" + file : file);
    		// User and password are percent-encoded, so reserved characters stay in the user info.
    		URL url = new URL("ftp://" + encode(user) + ":" + encode(password) + 
    						  "@" + server + path + ";"+options);
    		URLConnection urlc = url.openConnection();
    		OutputStream os = urlc.getOutputStream();
    		return os;
        }
    	catch( MalformedURLException e )
		{
			log( SEVERE , method(METHOD, "getFtpOutputStream" ), e );
			throw e;
		}
		catch( IOException e )
		{
			log( SEVERE , method(METHOD, "getFtpOutputStream" ), e );
			throw e;
		}
	}

	/**
	 * URLEncoder turns spaces into '+', which in a URL's user info would stay a literal plus, so
	 * they become %20; for example "a b@c" becomes "a%20b%40c".
	 */
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Collects the properties file and the capture log from the home folder when they exist, zips
	 * them and uploads the archive over FTP.
	 */
	public static void main(String[] args) {
		
		LogCollector lc = new LogCollector();
		try {
			Vector fileVector = new Vector();
			File f2 = new File(System.getProperty("user.home"));
			File file = new File(f2, "sqagent.properties");
			if(file.exists()) fileVector.addElement(file);
			file = new File(f2, "capture_agent0.log");
			if(file.exists()) fileVector.addElement(file);
			if (fileVector.size() > 0)
			{
				File[] files = new File[fileVector.size()];
				for (int i = 0; i < files.length; i++) {
					files[i] = (File)fileVector.elementAt(i);
				}
				OutputStream os = lc.getFtpOutputStream("ftphost.example", "topdir", "anotherdir", "thirdtry.zip", "ftpuser", "<password>", "type=i");
				lc.zipUpFiles(os, files);
				System.out.println("Successfully zipped and transfered log/config files");
			} else {
				System.out.println("Nothing to zip and transfer");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Schema that executeCommand uses to qualify QCMDEXC; it is static, so each call to
	 * createSaveFile or deleteSaveFile changes it for every later command.
	 */
	private static String agentSchema;
	
	/**
	 * Runs its commands in order, each through executeCommand. Field descriptions of every file in
	 * the schema go to SQ_FFD, the SQDR save file is created and cleared, SAVESQDR is called with
	 * the schema, and the save file is copied to the schema's home folder. A failing command is
	 * reported to out and the next one still runs.
	 */
	public static void createSaveFile(String schema, Connection connection, PrintStream out) {
		if (!isSystemName(schema.toUpperCase())) {
			if (out != null)
				out.println("Invalid schema name: "+schema);
			return;
		}
		// agentSchema keeps the case as passed; the command text below uses the uppercased name.
		agentSchema = schema;
		String version = System.getProperty("os.version");
		if (version == null)
			version = "";
		version = version.toUpperCase();
		schema = schema.toUpperCase();
		String command = "DSPFFD FILE("+schema+"/*ALL) OUTPUT(*OUTFILE) OUTFILE("+schema+"/SQ_FFD) OUTMBR(*FIRST *REPLACE)";
		executeCommand(connection, command, out);
		command = "CRTSAVF FILE("+schema+"/SQDR) MAXRCDS(100000)";
		// Passes null, so a failure here, for instance when the save file already exists, prints
		// nothing.
		executeCommand(connection, command, null);
		command = "CLRSAVF FILE("+schema+"/SQDR)";
		executeCommand(connection, command, out);
		command = "CALL PGM("+schema+"/SAVESQDR) PARM("+schema+")";
		executeCommand(connection, command, out);
		command = "CPY OBJ(\"/QSYS.LIB/"+schema+".LIB/SQDR.FILE\") " +
					"TODIR(\"/home/"+schema+"\") REPLACE(*YES) ";
		executeCommand(connection, command, out);
	}
	
	/**
	 * Unlike createSaveFile, this uppercases before validating and stores the uppercased name. It
	 * clears the save file, then copies the cleared file over the copy in the home folder.
	 */
	public static void deleteSaveFile(String schema, Connection connection, PrintStream out) {
		schema = schema.toUpperCase();
		if (!isSystemName(schema)) {
			if (out != null)
				out.println("Invalid schema name: "+schema);
			return;
		}
		agentSchema = schema;
		String command = "CLRSAVF FILE("+schema+"/SQDR)";
		executeCommand(connection, command, out);
		command = "CPY OBJ(\"/QSYS.LIB/"+schema+".LIB/SQDR.FILE\") " +
					"TODIR(\"/home/"+schema+"\") REPLACE(*YES) ";
		executeCommand(connection, command, out);
	}
	
	/**
	 * Failures are caught here, not thrown: the SQL state, message and command go to out, or
	 * nowhere when out is null.
	 */
	private static void executeCommand(Connection connection, String command, PrintStream out)
	{
		try (Statement stmt = connection.createStatement()) {
			String commandLength = commandLength(command);
			// Quotes are doubled so the command stays inside the SQL string literal.
			String sql = "CALL "+agentSchema+".QCMDEXC('"+command.replace("'", "''")+"',"+commandLength+")";
			stmt.execute(sql);
		} catch (SQLException e) {
			if (out != null)
			{
				out.println("Command execution failed: ("+e.getSQLState()+") "+e.getMessage());
				out.println("Command : "+command);
			}
		}
	}
	
	// IBM i system object name: A-Z, $, #, @ first, then also digits, _ and ., at most 10 characters.
	private static boolean isSystemName(String name)
	{
		// matches needs the whole string to fit, so 11 characters or lowercase letters fail;
		// callers uppercase first.
		return name.matches("[A-Z$#@][A-Z0-9$#@_.]{0,9}");
	}
	
	/**
	 * Pads the length to ten digits plus five decimals, the 15,5 decimal length QCMDEXC takes; 9
	 * gives "0000000009.00000".
	 */
	private static String commandLength(String command)
	{
		String length = ""+command.length();
		return "0000000000".substring(length.length())+length+".00000";
	}
}
