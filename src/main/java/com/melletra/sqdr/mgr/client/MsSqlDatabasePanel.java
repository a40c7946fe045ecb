/*
 * Builds the SQL Server connection step of an add-database wizard as two side-by-side groups. The
 * left group holds database, host and port; the right holds user, password, the Windows Security
 * check box, schema and a choice between change tracking and change data capture. Every text box
 * shares one key-up handler that re-checks the required fields and tells the registered
 * WizardStepController whether Next may be enabled. The wizard reads the entered values back
 * through the getters. addWizardStepController must be called before the user can type, because
 * the handler calls the controller directly.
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
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class MsSqlDatabasePanel extends VerticalPanel {

	private TextBox databaseText;
	private TextBox hostText;
	private TextBox portText;
	private TextBox userText;
	private PasswordTextBox passwordText;
	private TextBox schemaText;
	private WizardStepController controller;
	private CheckBox adoptedAuthority;
	private RadioButton changeTracking;
	private RadioButton changeDataCapture;

	public MsSqlDatabasePanel()
	{
		add(new HTML(SQDRManager.getMessages().addMsSqlDatabaseText()));
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);
		VerticalPanel verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");
		VerticalPanel innerPanel = new VerticalPanel();
		
		// One handler instance serves all five text boxes, so a key-up in any field re-evaluates
		// the whole form rather than only that field.
		KeyUpHandler keyUpHandler = new UDBKeyUpHandler();
		databaseText = new TextBox();
		databaseText.addKeyUpHandler(keyUpHandler);
		databaseText.setMaxLength(255);
		hostText = new TextBox();
		hostText.addKeyUpHandler(keyUpHandler);
		hostText.setMaxLength(256);
		hostText.setTitle("Enter Host-Name [\\Instance Name]");
		// The five-character limit fits the largest TCP port, 65535; this port gets no default
		// value, and the key-up check does not require it.
		portText = new NumericBox();
		portText.addKeyUpHandler(keyUpHandler);
		portText.setMaxLength(5);
		Grid grid = new Grid(3, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().databaseText()+":"));
		grid.setWidget(0, 1, databaseText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().hostText()+":"));
		grid.setWidget(1, 1, hostText);
		grid.setWidget(2, 0, new Label(SQDRManager.getMessages().portText()+":"));
		grid.setWidget(2, 1, portText);
		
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
		// Defaulting the schema to SQDR means the required-schema check already passes before the
		// user types anything.
		schemaText.setText("SQDR");
		schemaText.addKeyUpHandler(keyUpHandler);
		schemaText.setMaxLength(255);
		adoptedAuthority = new CheckBox();
		adoptedAuthority.setValue(false);
		// Checking Windows Security blanks and disables user and password, so no typed credentials
		// remain; unchecking only re-enables them, leaving them empty.
		adoptedAuthority.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(ClickEvent event) {
				boolean enabled = adoptedAuthority.getValue();
				if (enabled) {
					userText.setValue("");
					passwordText.setValue("");
				}
				userText.setEnabled(!enabled);
				passwordText.setEnabled(!enabled);
			}});
		// Both radio buttons share the group name ctVsCdc, so selecting one clears the other;
		// change tracking starts selected, and callers learn the choice through
		// getChangeDataCapture alone.
		changeTracking = new RadioButton("ctVsCdc", "Change Tracking");
		changeTracking.setValue(true);
		changeDataCapture =  new RadioButton("ctVsCdc", "Change Data Capture");
		changeDataCapture.setTitle("Not supported by all SQL Server Editions. See Microsoft SQL Server Documentation for supported Editions.");
		
		grid = new Grid(6, 2);
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().userText()+":"));
		grid.setWidget(0, 1, userText);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().passwordText()+":"));
		grid.setWidget(1, 1, passwordText);
		grid.setWidget(2, 0, new Label("Windows Security:"));
		grid.setWidget(2, 1, adoptedAuthority);
		// The box is switched on here with user and password disabled directly, because setValue
		// does not fire the click handler; the panel therefore opens in Windows Security mode.
		adoptedAuthority.setValue(true);
		userText.setEnabled(false);
		passwordText.setEnabled(false);
		grid.setWidget(3, 0, new Label(SQDRManager.getMessages().schemaText()+":"));
		grid.setWidget(3, 1, schemaText);
		grid.setWidget(4, 0, new Label(""));
		grid.setWidget(4, 1, changeTracking);
		grid.setWidget(5, 0, new Label(""));
		grid.setWidget(5, 1, changeDataCapture);
		
		innerPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);
		add(hp);
	}
	
	public TextBox getDatabaseText()
	{
		return databaseText;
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
	
	private class UDBKeyUpHandler implements KeyUpHandler {
		/**
		 * @see com.google.gwt.event.dom.client.KeyUpHandler#onKeyUp(com.google.gwt.event.dom.client.KeyUpEvent)
		 */
		public void onKeyUp(KeyUpEvent event)
		{
			// Next is allowed only when database, host and schema are non-blank after trimming,
			// and either both user and password are filled or Windows Security is checked; a host
			// of only spaces keeps Next disabled even with everything else set.
			if (databaseText.getText().trim().length()!=0
					&& hostText.getText().trim().length()!=0
					&& ((userText.getText().trim().length()!=0
					&& passwordText.getText().trim().length()!=0)
					|| getAdoptedAuthority())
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
	 * Exposes the Windows Security check box, which the key-up check accepts in place of typed
	 * credentials.
	 */
	public boolean getAdoptedAuthority() {
		return adoptedAuthority.getValue();
	}

	public RadioButton getChangeDataCapture() {
		return changeDataCapture;
	}
}
