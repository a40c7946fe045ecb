/*
 * Builds the MySQL connection step of the add-database wizard: host and port in one group, and
 * user, password, schema, an SSL check box and a certificate-page link in another. All five text
 * boxes share one key-up handler that tells the registered WizardStepController whether Next may
 * be enabled. The wizard reads the values back through the getters and isUseSSL. The controller
 * must be attached before typing starts, since the handler calls it directly.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class MySQLDatabasePanel extends VerticalPanel {
	private TextBox hostText;
	private TextBox portText;
	private TextBox userText;
	private PasswordTextBox passwordText;
	private TextBox schemaText;
	private WizardStepController controller;
	private CheckBox ssl;

	public MySQLDatabasePanel()
	{
		add(new HTML(SQDRManager.getMessages().addMySqlDatabaseText()));
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);
		VerticalPanel verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");
		VerticalPanel innerPanel = new VerticalPanel();
		
		KeyUpHandler keyUpHandler = new MySQLKeyUpHandler();
		hostText = new TextBox();
		hostText.addKeyUpHandler(keyUpHandler);
		hostText.setMaxLength(256);
		hostText.setTitle("Enter Host-Name");
		portText = new NumericBox();
		portText.addKeyUpHandler(keyUpHandler);
		portText.setMaxLength(5);
		// Port starts at 3306, so it already passes the non-blank check; the five-character limit
		// fits ports up to 65535.
		portText.setValue("3306");
		Grid grid = new Grid(3, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().hostText()+":"));
		grid.setWidget(0, 1, hostText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().portText()+":"));
		grid.setWidget(1, 1, portText);
		
		innerPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);
		verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");
		innerPanel = new VerticalPanel();
		userText = new TextBox();
		userText.addKeyUpHandler(keyUpHandler);
		userText.setMaxLength(255);
		passwordText = new PasswordTextBox();
		passwordText.addKeyUpHandler(keyUpHandler);
		passwordText.setMaxLength(255);
		schemaText = new TextBox();
		schemaText.addStyleName("upper");
		// Schema defaults to SQDR; the wizard upper-cases the value before every use, so the case
		// typed here does not reach the server.
		schemaText.setText("SQDR");
		schemaText.addKeyUpHandler(keyUpHandler);
		schemaText.setMaxLength(255);
		ssl = new CheckBox();
		ssl.setValue(false);
		// The link targets the host page with sqdr.option=cert and opens in a browser window named
		// Certificates, which repeated clicks reuse.
		HTML link = new HTML("<a href=\""+GWT.getHostPageBaseURL()+"?sqdr.option=cert\" target=\"Certificates\">"+SQDRManager.getMessages().certificateLinkText()+"</a>");
		grid = new Grid(5, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().userText()+":"));
		grid.setWidget(0, 1, userText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().passwordText()+":"));
		grid.setWidget(1, 1, passwordText);
		grid.setWidget(2, 0, new Label(SQDRManager.getMessages().schemaText()+":"));
		grid.setWidget(2, 1, schemaText);
		grid.setWidget(3, 0, new Label(SQDRManager.getMessages().sslText()+":"));
		grid.setWidget(3, 1, ssl);
		grid.setWidget(4, 1, link);
		
		innerPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);
		add(hp);
	}
	
	public TextBox getHostText()
	{
		return hostText;
	}
	
	public TextBox getPortText()
	{
		return portText;
	}
	
	public TextBox getUserText()
	{
		return userText;
	}
	
	public PasswordTextBox getPasswordText()
	{
		return passwordText;
	}
	
	public TextBox getSchemaText()
	{
		return schemaText;
	}
	
	private class MySQLKeyUpHandler implements KeyUpHandler {
		/**
		 * @see com.google.gwt.event.dom.client.KeyUpHandler#onKeyUp(com.google.gwt.event.dom.client.KeyUpEvent)
		 */
		public void onKeyUp(KeyUpEvent event)
		{
			// This panel has no credential-free mode, so port, host, user, password and schema
			// must all be non-blank after trimming before Next is allowed; clearing the default
			// port, for example, disables Next.
			if (portText.getText().trim().length()!=0
					&& hostText.getText().trim().length()!=0
					&& userText.getText().trim().length()!=0
					&& passwordText.getText().trim().length()!=0
					&& schemaText.getText().trim().length()!=0)
			{
				controller.allowNext(true);
			}
			else
			{
				controller.allowNext(false);
			}
		}
	}
	public void addWizardStepController(WizardStepController controller)
	{
		this.controller = controller;
	}
	/**
	 * The wizard reads this both when verifying the connection and when adding the agent.
	 */
	public boolean isUseSSL() {
		return ssl.getValue();
	}
}
