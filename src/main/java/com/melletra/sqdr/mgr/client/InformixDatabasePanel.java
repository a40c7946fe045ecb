/*
 * First wizard page, holding text boxes for the Informix database, server, host, port, user,
 * password and schema laid out in two grids. One shared key-up handler re-checks every field after
 * each key release and tells the registered WizardStepController whether Next may be enabled. The
 * getters hand out the live widgets, so the wizard reads whatever is typed at the moment it calls
 * them. addWizardStepController must be called before the user types, since the handler calls the
 * controller without a null check.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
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

/**
 * This class displays controls for editing informix database user connectivity.
 *
 * <p>This panel is set as the first page on the {@link InformixDataBaseWizard}
 */
public class InformixDatabasePanel extends VerticalPanel{

	private TextBox databaseText;
	private TextBox serverText;
	private TextBox hostText;
	private TextBox portText;
	private TextBox userText;
	private PasswordTextBox passwordText;
	private TextBox schemaText;
	private WizardStepController controller;
	private CheckBox adoptedAuthority;

	/**
	 * Create sub panel that adds an Informix database to capture.
	 */
	public InformixDatabasePanel() {

		add(new HTML(SQDRManager.getMessages().addInformixDatabaseText()));

		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);

		VerticalPanel verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");
		VerticalPanel innerPanel = new VerticalPanel();

		// A single handler instance serves every field, so each key release in any box
		// re-evaluates the whole form.
		KeyUpHandler  keyUpHandler = new UDBKeyUpHandler();
		
		databaseText = new TextBox();
		databaseText.addKeyUpHandler(keyUpHandler);
		databaseText.setMaxLength(255);
		
		serverText = new TextBox();
		serverText.addKeyUpHandler(keyUpHandler);
		serverText.setMaxLength(255);
		serverText.setTitle("Enter Informix Server Name");
		serverText.addStyleName("lower");
		
		hostText = new TextBox();
		hostText.addKeyUpHandler(keyUpHandler);
		hostText.setMaxLength(256);
		hostText.setTitle("Enter Host-Name");
		
		// NumericBox stands in for a TextBox here; five characters hold any port number up to
		// 65535.
		portText = new NumericBox();
		portText.addKeyUpHandler(keyUpHandler);
		portText.setMaxLength(5);
		// Port and schema start filled in, so a user who keeps these defaults only has to enter
		// the remaining fields.
		portText.setValue("9088");

		Grid grid = new Grid(4, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().databaseText() + ":"));
		grid.setWidget(0, 1, databaseText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().informixServerText() + ":"));
		grid.setWidget(1, 1, serverText);
		grid.setWidget(2, 0, new Label(SQDRManager.getMessages().hostText() + ":"));
		grid.setWidget(2, 1, hostText);
		grid.setWidget(3, 0, new Label(SQDRManager.getMessages().portText() + ":"));
		grid.setWidget(3, 1, portText);

		innerPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_RIGHT);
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
		schemaText.addStyleName("lower");
		schemaText.setText("sqdr");
		schemaText.addKeyUpHandler(keyUpHandler);
		schemaText.setMaxLength(255);
		
		// When checked, user and password are cleared and disabled; when unchecked they are
		// re-enabled but stay empty.
		adoptedAuthority = new CheckBox();
		adoptedAuthority.setValue(false);
		adoptedAuthority.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				
				// Clicking this box does not run the key-up check, so the Next state only updates
				// on the next key release in a text box.
				boolean enabled = adoptedAuthority.getValue();
				if (enabled) {
					 
					userText.setValue("");
					passwordText.setValue("");
				}
				userText.setEnabled(!enabled);
				passwordText.setEnabled(!enabled);
			}
		});

		grid = new Grid(3, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().userText() + ":"));
		grid.setWidget(0, 1, userText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().passwordText() + ":"));
		grid.setWidget(1,1, passwordText);
		grid.setWidget(2, 0, new Label(SQDRManager.getMessages().schemaText() + ":"));
		grid.setWidget(2,1, schemaText);
	
		innerPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);
		add(hp);
	}

	public TextBox getDatabaseText() {
		return databaseText;
	}

	public TextBox getHostText() {
		return hostText;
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

	/**
	 * Next is allowed only when database, server, port, host and schema are non-blank after
	 * trimming, and either both user and password are non-blank or adopted authority is checked.
	 */
	private class UDBKeyUpHandler implements KeyUpHandler {

		@Override
		public void onKeyUp(KeyUpEvent event) {

			// For example, a user of "  " counts as blank, so with the checkbox clear Next stays
			// disabled even if a password is entered.
			if (databaseText.getText().trim().length() != 0 &&
				serverText.getText().trim().length() != 0 &&
				portText.getText().trim().length() != 0 &&
				hostText.getText().trim().length() != 0 &&
				(
					(userText.getText().trim().length() != 0 && passwordText.getText().trim().length() != 0) ||
					(getAdoptedAuthority())
				) &&
				schemaText.getText().trim().length() != 0) {

				controller.allowNext(true);

			} else {

				controller.allowNext(false);
			}
		}

	}

	/**
	 * Keeps only the latest controller; a later call replaces the earlier one rather than adding
	 * to it.
	 */
	public void addWizardStepController(WizardStepController controller) {

		this.controller = controller;
	}
	
	/**
	 * Reads the checkbox's current value on each call, which is how the key-up check sees it.
	 */
	public boolean getAdoptedAuthority(){
		return adoptedAuthority.getValue();
	}

	public TextBox getServerText() {
		return serverText;
	}

}
