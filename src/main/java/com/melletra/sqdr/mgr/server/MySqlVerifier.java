/*
 * Checks that the MySQL binary log can be read by connecting twice with a BinaryLogClient. The
 * first connection waits for a ROTATE event, saves the binlog file name and position from it and
 * disconnects. The second starts from that saved point and disconnects on the first event it gets.
 * Both share one lifecycle listener that stores communication and deserialization failures in
 * savedException, which is rethrown after each connection. All state is static, so calls running
 * at the same time overwrite each other's client, position and error.
 */
package com.melletra.sqdr.mgr.server;

import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.RotateEventData;
import com.melletra.util.log.ProcessLog;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Verifies that the MySQL binary log can be read with the given settings.
 */
public class MySqlVerifier
{
    /**
     * Pattern for method tag
     */
    private static final String METHOD      = "MySqlVerifier.{0}:";
	/**
	 * Holds the open client so the listeners can disconnect it; set to null after each connection.
	 */
	protected static BinaryLogClient logClient;
	protected static String logFile;
	protected static long logOffset;
	protected static Exception savedException;
	public static void verifyLogInterface(String host, String port, String user, String password, boolean useSSL) throws Exception
	{
		String method = "verifyLogInterface";
		// Cleared so an error from an earlier call is not rethrown.
		savedException = null;
    	logClient = new BinaryLogClient( host, Integer.parseInt(port), user, password );
    	logClient.registerEventListener(new BinaryLogClient.EventListener() {
            public void onEvent(Event event) {
                try {
					// The ROTATE event's header gives the next position and its data the file
					// name; both become the start point of the second connection.
					if (event.getHeader().getEventType() == EventType.ROTATE)
					{
						logOffset = ((EventHeaderV4)event.getHeader()).getNextPosition();
						logFile = ((RotateEventData)event.getData()).getBinlogFilename();
						logClient.disconnect();
					}
				} catch (IOException e) {
					ProcessLog.mLogger.log(Level.INFO,
							ProcessLog.method( METHOD , method ) + "Error in log verification.", e);
				} catch (Exception e) {
					ProcessLog.mLogger.log(Level.INFO,
							ProcessLog.method( METHOD , method ) + "Error in log verification.", e);
				}
            }
		});
    	BinaryLogClient.LifecycleListener lifecycleListener = new BinaryLogClient.LifecycleListener() {

			public void onCommunicationFailure(BinaryLogClient client,
					Exception ex) {
				savedException = ex;
				ProcessLog.mLogger.log(Level.INFO,
						ProcessLog.method( METHOD , method ) + "Error in log verification.", ex);
			}

			public void onConnect(BinaryLogClient client) {
			}

			public void onDisconnect(BinaryLogClient client) {
			}

			public void onEventDeserializationFailure(
					BinaryLogClient client, Exception ex) {
				savedException = ex;
				ProcessLog.mLogger.log(Level.INFO,
						ProcessLog.method( METHOD , method ) + "Error in log verification.", ex);
			}
    	};
    	logClient.registerLifecycleListener(lifecycleListener);
    	logClient.setKeepAlive(false);
    	logClient.connect();
    	// Disconnects here only when no listener already did.
    	if (logClient.isConnected())
    		logClient.disconnect();
    	logClient = null;
		if (savedException != null)
			throw savedException;
    	// If no ROTATE arrived in the first pass, logFile and logOffset keep their earlier values.
    	logClient = new BinaryLogClient( host, Integer.parseInt(port), user, password );
    	logClient.registerEventListener(new BinaryLogClient.EventListener() {
            public void onEvent(Event event) {
                try {
    				// Any event shows the log can be read from the saved point, so the session
    				// ends at once.
    				logClient.disconnect();
				} catch (IOException e) {
					ProcessLog.mLogger.log(Level.INFO,
							ProcessLog.method( METHOD , method ) + "Error in log verification.", e);
				}
            }
		});
    	logClient.setBinlogFilename(logFile);
    	logClient.setBinlogPosition(logOffset);
    	logClient.registerLifecycleListener(lifecycleListener);
    	logClient.setKeepAlive(false);
    	logClient.connect();
    	if (logClient.isConnected())
    		logClient.disconnect();
    	logClient = null;
		if (savedException != null)
			throw savedException;
	}
	
}
