/*
 * Collects PostgreSQL connection details in two boxed groups: database, host and port, then user,
 * password, schema and an SSL checkbox with a link to a certificate page. Every text field shares
 * one key-up handler, which tells the wizard controller whether Next may be enabled. The wizard
 * reads the entered values through the getters and isUseSSL. addWizardStepController must be
 * called before the user types, because the handler calls the controller directly.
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

public class PostgresDatabasePanel extends VerticalPanel {
    private TextBox databaseText;
	private TextBox hostText;
	private TextBox portText;
	private TextBox userText;
	private PasswordTextBox passwordText;
	private TextBox schemaText;
	private WizardStepController controller;
	private CheckBox ssl;
	public PostgresDatabasePanel() {
		add(new HTML(SQDRManager.getMessages().addPostgreSqlDatabaseText()));
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);
		VerticalPanel verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");
		
        VerticalPanel innerPanel = new VerticalPanel();
	    KeyUpHandler keyUpHandler = new MyKeyUpHandler();
	    databaseText = new TextBox();
		databaseText.addStyleName("lower");
		databaseText.addKeyUpHandler(keyUpHandler);
		databaseText.setMaxLength(255);
		
	    hostText = new TextBox();
		hostText.addKeyUpHandler(keyUpHandler);
		hostText.setMaxLength(256);
		hostText.setTitle("Enter Host-Name");
		
	    // Numeric box limited to five characters and prefilled with 5432, the usual PostgreSQL
	    // port.
	    portText = new NumericBox();
		portText.addKeyUpHandler(keyUpHandler);
		portText.setMaxLength(5);
		portText.setValue("5432");
		Grid grid = new Grid(3, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().databaseText() + ":"));
		grid.setWidget(0, 1, databaseText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().hostText() + ":"));
		grid.setWidget(1, 1, hostText);
		grid.setWidget(2, 0, new Label(SQDRManager.getMessages().portText() + ":"));
		grid.setWidget(2, 1, portText);
		innerPanel.setHorizontalAlignment(ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);
		
		// Use verticalPanel again for logon information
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
	    schemaText.addStyleName("lower");
	    // Prefilled so that the schema already passes the key-up check without typing.
	    schemaText.setText("sqdr");
		schemaText.addKeyUpHandler(keyUpHandler);
		schemaText.setMaxLength(255);
		
	    ssl = new CheckBox();
	    ssl.setValue(false);
		// Points at the host page's base URL with sqdr.option=cert and opens it in a window named
		// Certificates.
		HTML link = new HTML("<a href=\"" + GWT.getHostPageBaseURL() + "?sqdr.option=cert\" "
						  + "target=\"Certificates\">" + SQDRManager.getMessages().certificateLinkText() + "</a>");
		grid = new Grid(5, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().userText() + ":"));
		grid.setWidget(0, 1, userText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().passwordText() + ":"));
		grid.setWidget(1, 1, passwordText);
		grid.setWidget(2, 0, new Label(SQDRManager.getMessages().schemaText() + ":"));
		grid.setWidget(2, 1, schemaText);
		grid.setWidget(3, 0, new Label(SQDRManager.getMessages().sslText() + ":"));
		grid.setWidget(3, 1, ssl);
		// The link sits in the value column under the checkbox, leaving the label cell of row 4
		// empty.
		grid.setWidget(4, 1, link);
		
		innerPanel.setHorizontalAlignment(ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);
		add(hp);
	}
	public TextBox getHostText() {
		return hostText;
	}
	public TextBox getDatabaseText() {
		return databaseText;
	}
	public TextBox getPortText() {
		return portText;
	}
	public TextBox getUserText() {
		return userText;
	}
	public PasswordTextBox getPasswordText() {
		return passwordText;
	}
	public TextBox getSchemaText() {
		return schemaText;
	}
	
	private class MyKeyUpHandler implements KeyUpHandler {
		public void onKeyUp(KeyUpEvent event) {
            // Next is allowed only when all six text fields are non-blank after trimming, and SSL
            // plays no part. Since port and schema start filled, the user must still type
            // database, host, user and password, and whitespace alone does not count.
            if (databaseText.getText().trim().length() != 0 &&
            	portText.getText().trim().length() != 0 &&
            	hostText.getText().trim().length() != 0 &&
            	userText.getText().trim().length() != 0 &&
            	passwordText.getText().trim().length() != 0 &&
            	schemaText.getText().trim().length() != 0)
                controller.allowNext(true);
            else {
            	controller.allowNext(false);  // Disable
        	}
		}
	}

	/**
	 * Wires the key handler's target, so this must run before any key-up event.
	 */
	public void addWizardStepController(WizardStepController controller) {
		this.controller = controller;
	}
	public boolean isUseSSL() {
		// Read by the wizard both for the connection calls and to add the useSSL property on
		// finish.
		return ssl.getValue();
	}

}
