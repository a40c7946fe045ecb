/*
 * Declares the localized UI strings as a GWT Messages interface. GWT generates an implementation,
 * obtained through GWT.create, that returns for each method the text found under that method's
 * name in the current locale's properties file.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.i18n.client.Messages;

/**
 * A localizable interface to i18n all of the text in the display.
 */
public interface ManagerMessages extends Messages {
   /**
    * Each accessor takes no arguments, so its text comes back with no placeholder substitution; a
    * new method needs a matching entry or default message for the generated class to build.
    */
   String logoffLinkText();
   String helpLinkText();
   String addUdbDatabaseText();
   String addiSeriesDatabaseText();
   String databaseText();
   String hostText();
   String portText();
   String userText();
   String passwordText();
   String schemaText();
   String agentLoggingText();
   String logLevelText();
   String notificationText();
   String emailSmtpText();
   String emailToText();
   String emailFromText();
   String sqNotificationText();
   String initialText();
   String subscribedText();
   String failedText();
   String publishedText();
   String addUdbDetailText();
   String addMsSqlDatabaseText();
   String addOracleDatabaseText();
   String sslText();
   String certificateLinkText();
   String addInformixDatabaseText();
   String informixServerText();
   String addMySqlDatabaseText();
   String controlDbText();
   String addPostgreSqlDatabaseText();
} // end interface ManagerMessages
