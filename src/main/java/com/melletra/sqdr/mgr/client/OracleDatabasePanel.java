/*
 * Collects the connection details for an Oracle database in two bordered groups laid out side by
 * side: the database identifier with a SID-or-Service-Name choice, host and port on the left, and
 * user, password and schema on the right. All text fields share one key-up handler that re-checks
 * whether the wizard may advance and reports it through the WizardStepController. That controller
 * must be supplied through addWizardStepController before the user types, because the handler
 * calls it on every key release. Callers read the entered values through the getters and
 * isServiceName.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Panel to allow the user to enter information about an Oracle database.
 */
public class OracleDatabasePanel extends VerticalPanel {
	private TextBox databaseText;
	private TextBox hostText;
	private TextBox portText;
	private TextBox userText;
	private PasswordTextBox passwordText;
	private TextBox schemaText;
	private WizardStepController controller;
	private RadioButton serviceName;
	private RadioButton sid;

	/**
	 * Constructor.
	 */
	public OracleDatabasePanel() {
		add(new HTML(SQDRManager.getMessages().addOracleDatabaseText()));
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);

		VerticalPanel verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");

		//Add Database elements
		VerticalPanel innerPanel = new VerticalPanel();
		// One handler instance serves every text field, so each key release re-checks the whole
		// form, not just the field that changed.
		KeyUpHandler keyUpHandler = new OracleKeyUpHandler();
		databaseText = new TextBox();
		databaseText.addKeyUpHandler(keyUpHandler);
		databaseText.setMaxLength(255);
		databaseText.setTitle("Enter SID or Service Name");
		// Both radio buttons use the group name sidService, so choosing one clears the other; SID
		// starts selected, and isServiceName reports which one is chosen.
		sid = new RadioButton("sidService", "SID");
		sid.setValue(true);
		serviceName = new RadioButton("sidService", "Service Name");

		hostText = new TextBox();
		hostText.addKeyUpHandler(keyUpHandler);
		hostText.setMaxLength(256);
		hostText.setTitle("Enter Host-Name");
		portText = new NumericBox();
		portText.addKeyUpHandler(keyUpHandler);
		portText.setMaxLength(5);

		// Format the name and host input
		Grid grid = new Grid(5, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().databaseText() + ":"));
		grid.setWidget(0, 1, databaseText);
		grid.setWidget(1, 0, new Label(""));
		grid.setWidget(1, 1, sid);
		grid.setWidget(2, 0, new Label(""));
		grid.setWidget(2, 1, serviceName);
		grid.setWidget(3, 0, new Label(SQDRManager.getMessages().hostText() + ":"));
		grid.setWidget(3, 1, hostText);
		grid.setWidget(4, 0, new Label(SQDRManager.getMessages().portText() + ":"));
		grid.setWidget(4, 1, portText);
		innerPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);

		// Set up the userid and password input
		verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");
		innerPanel = new VerticalPanel();
		userText = new TextBox();
		userText.addKeyUpHandler(keyUpHandler);
		userText.setMaxLength(255);
		userText.setText("SYS AS SYSDBA");
		passwordText = new PasswordTextBox();
		passwordText.addKeyUpHandler(keyUpHandler);
		passwordText.setMaxLength(255);
		schemaText = new TextBox();
		schemaText.addStyleName("upper");
		schemaText.setText("SQDR");
		schemaText.addKeyUpHandler(keyUpHandler);
		schemaText.setMaxLength(255);
		// Format the userid and password input
		grid = new Grid(4, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().userText() + ":"));
		grid.setWidget(0, 1, userText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().passwordText() + ":"));
		grid.setWidget(1, 1, passwordText);
		grid.setWidget(3, 0, new Label(SQDRManager.getMessages().schemaText() + ":"));
		grid.setWidget(3, 1, schemaText);
		innerPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);

		add(hp);
	}

	/**
	 * @return the databaseText
	 */
	public TextBox getDatabaseText() {
		return databaseText;
	}

	/**
	 * @return the hostText
	 */
	public TextBox getHostText() {
		return hostText;
	}

	/**
	 * @return the portText
	 */
	public TextBox getPortText() {
		return portText;
	}

	/**
	 * @return the userText
	 */
	public TextBox getUserText() {
		return userText;
	}

	/**
	 * @return the passwordText
	 */
	public PasswordTextBox getPasswordText() {
		return passwordText;
	}

	/**
	 * @return the schemaText
	 */
	public TextBox getSchemaText() {
		return schemaText;
	}

	private class OracleKeyUpHandler implements KeyUpHandler {
		public void onKeyUp(KeyUpEvent event) {
			// Because && binds tighter than ||, an empty user or password blocks progress only
			// when getAdoptedAuthority is false, while an empty database, host or schema always
			// blocks it. Text is trimmed, so blanks count as empty: database ORCL, host h, user
			// SYS and a password of three spaces still disables Next. The port field triggers this
			// check but is not part of it.
			if (databaseText.getText().trim().length() == 0 ||
					hostText.getText().trim().length() == 0 ||
					(userText.getText().trim().length() == 0 ||
						passwordText.getText().trim().length() == 0) &&
						!getAdoptedAuthority() ||
					schemaText.getText().trim().length() == 0) {
				controller.allowNext(false);
			} else {
				controller.allowNext(true);
			}
		}
	}

	/**
	 * @param controller
	 */
	public void addWizardStepController(WizardStepController controller) {
		this.controller = controller;
	}

	/**
	 * @return whether adopted authority is used; always false
	 */
	public boolean getAdoptedAuthority() {
		// Because this is constant, the user and password stay required in the key-up check.
		return false;
	}

	public boolean isServiceName() {
		return serviceName.getValue();
	}

}
