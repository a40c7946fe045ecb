/*
 * Collects the settings for the local DB2 control database and for the agent's Oracle connection
 * in two bordered groups. On construction it asks the server for existing control databases; if
 * any come back, a dropdown is added whose first entry means a new one, and picking an existing
 * one disables the local port, user and password fields. A shared key-up handler, also run when
 * that dropdown changes, enables or disables both Next and Finish on the WizardStepController,
 * which must be set first. setOracleInfo fills the pluggable-database list, and getSelectedDb and
 * getParentDb resolve the user's choice against that array.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Panel to allow the user to enter information about an Oracle database.
 */
public class OracleDetailPanel extends VerticalPanel {
	private TextBox portText;
	private TextBox userText;
	private PasswordTextBox passwordText;
	private TextBox sqdrUserText;
	private PasswordTextBox sqdrPasswordText;
	private WizardStepController controller;
	/**
	 * Set by setOracleInfo; index 0 is the container or non-container database, and the entries
	 * after it are listed as pluggable databases.
	 */
	private OracleInfo[] oracleInfo;
	/**
	 * Cached choice, refreshed by getSelectedDb; it keeps the value set by setOracleInfo while the
	 * pluggable list is empty.
	 */
	private OracleInfo selectedDb;
	private ListBox pluggableDbs;
	/**
	 * Right-hand grid, used by setXStreamConfigVisibility and setOracleInfo; it is separate from
	 * the local grid that holds the control-database fields.
	 */
	private Grid grid;
	private ListBox controlDbList;
	private String[] dbArray;
	private CheckBox xStream;
	private TextBox xStreamNameText;
	private TextBox xStreamUserText;
	private PasswordTextBox xStreamPasswordText;

	/**
	 * Constructor.
	 */
	public OracleDetailPanel() {
		add(new HTML(SQDRManager.getMessages().addOracleDatabaseText()));
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);

		VerticalPanel verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");

		//Add Database elements
		VerticalPanel innerPanel = new VerticalPanel();
		KeyUpHandler keyUpHandler = new OracleKeyUpHandler();
		portText = new NumericBox();
		portText.addKeyUpHandler(keyUpHandler);
		portText.setMaxLength(5);
		portText.setValue("50000");
		userText = new TextBox();
		userText.addKeyUpHandler(keyUpHandler);
		userText.setMaxLength(255);
		userText.setValue("SQDR");
		userText.setTitle("Enter the userid used to connect to the local DB2/UDB database that will be used as control/staging database.");
		passwordText = new PasswordTextBox();
		passwordText.addKeyUpHandler(keyUpHandler);
		passwordText.setMaxLength(255);
		controlDbList = new ListBox();
		// Index 0 is a placeholder for a new control database; the rest of the class treats any
		// selected index of 0 or less as that case.
		controlDbList.addItem("<New Control DB>");

		// Format the server input
		final Grid grid = new Grid(5, 2);
		// The busy indicator is cleared in both the failure and the success path of the callback.
		BusyIndicator.busy();
		SQDRManager.getManager().getService().getExistingControlDatabases(SQDRManager.getManager().getSessionId(),
				new AsyncCallback<String[]>() {
					public void onFailure(Throwable caught) {
						BusyIndicator.done();
						Window.alert("Request failed. \n" + caught.getMessage());
					}

					// Runs after the constructor has returned, so the dropdown may appear after
					// the rest of the form is already shown. A null or empty result leaves the
					// placeholder as the only entry and the form in new-database mode.
					public void onSuccess(String[] result) {
						dbArray = result;
						if (dbArray != null && dbArray.length > 0) {
							for (String db : dbArray)
								controlDbList.addItem(db);
							
							grid.setWidget(1, 0, new Label(SQDRManager.getMessages().controlDbText() + ":"));
							grid.setWidget(1, 1, controlDbList);
							controlDbList.addChangeHandler(new ChangeHandler() {
								public void onChange(ChangeEvent event) {
									// Example: with the placeholder at index 0 and two databases,
									// choosing index 2 gives on=false and disables the local
									// fields, and going back to index 0 re-enables them. The
									// handler then runs with a null event, which it does not read,
									// so Next and Finish follow the new mode at once.
									boolean on = controlDbList.getSelectedIndex() <= 0;
									portText.setEnabled(on);
									userText.setEnabled(on);
									passwordText.setEnabled(on);
									keyUpHandler.onKeyUp(null);
								}
							});
						}
						BusyIndicator.done();
					}
				});
		innerPanel.add(grid);
		grid.setWidget(0, 0, new Label("Local DB2 Database"));
		grid.setWidget(0, 1, new Label(""));
		grid.setWidget(2, 0, new Label(SQDRManager.getMessages().portText() + ":"));
		grid.setWidget(2, 1, portText);
		grid.setWidget(3, 0, new Label(SQDRManager.getMessages().userText() + ":"));
		grid.setWidget(3, 1, userText);
		grid.setWidget(4, 0, new Label(SQDRManager.getMessages().passwordText() + ":"));
		grid.setWidget(4, 1, passwordText);
		innerPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);

		// Set up the userid and password input
		verticalPanel = new VerticalPanel();
		verticalPanel.setSize("200px", "200px");
		verticalPanel.setStyleName("sq-widget-group");
		innerPanel = new VerticalPanel();
		sqdrUserText = new TextBox();
		sqdrUserText.addKeyUpHandler(keyUpHandler);
		sqdrUserText.setMaxLength(255);
		sqdrUserText.setTitle("This is the userid that will be used by the SQDRPlus agent to connect to the Oracle Database. " +
				"If the Agent Control Schema does not exist, a user/schema will be created.");
		sqdrPasswordText = new PasswordTextBox();
		sqdrPasswordText.addKeyUpHandler(keyUpHandler);
		sqdrPasswordText.setMaxLength(255);
		pluggableDbs = new ListBox();
		// Stays disabled until setOracleInfo receives more than one entry.
		pluggableDbs.setEnabled(false);
		
		// Settings for XStream-OUT
		xStream = new CheckBox();
		xStream.setValue(false);
		xStream.setTitle("Use Licensed XStream-Out Server instead of Oracle Log Miner.");
		xStreamNameText = new TextBox();
		xStreamNameText.addKeyUpHandler(keyUpHandler);
		xStreamNameText.setMaxLength(512);
		xStreamNameText.setTitle("This is the name of the XStream-Out Server. Use \"DBMS_XSTREAM_ADM.CREATE_OUTBOUND\" "
				+ "to create the server.");
		xStreamUserText = new TextBox();
		xStreamUserText.addKeyUpHandler(keyUpHandler);
		xStreamUserText.setMaxLength(255);
		xStreamUserText.setTitle("This is the userid that will be used by the SQDRPlus agent to connect to the XStream-Out Server.");
		xStreamPasswordText = new PasswordTextBox();
		xStreamPasswordText.addKeyUpHandler(keyUpHandler);
		xStreamPasswordText.setMaxLength(255);
		
		// Format the userid and password input
		this.grid = new Grid(7, 2);
		innerPanel.add(this.grid);
		this.grid.setWidget(0, 0, new Label("Agent User:"));
		this.grid.setWidget(0, 1, sqdrUserText);
		this.grid.setWidget(1, 0, new Label("Agent " + SQDRManager.getMessages().passwordText() + ":"));
		this.grid.setWidget(1, 1, sqdrPasswordText);
		this.grid.setWidget(2, 0, new Label("Pluggable Database:"));
		this.grid.setWidget(2, 1, pluggableDbs);
		this.grid.setWidget(3, 0, new Label("Use XStream-Out:"));
		this.grid.setWidget(3, 1, xStream);
		this.grid.setWidget(4, 0, new Label("XStream-Out Name:"));
		this.grid.setWidget(4, 1, xStreamNameText);
		this.grid.setWidget(5, 0, new Label("XStream User:"));
		this.grid.setWidget(5, 1, xStreamUserText);
		this.grid.setWidget(6, 0, new Label("XStream Password:"));
		this.grid.setWidget(6, 1, xStreamPasswordText);
		
		// Hidden at start to match the unchecked box; the grid field must already be assigned here
		// because the method reads its labels.
		setXStreamConfigVisibility(false);
		xStream.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				setXStreamConfigVisibility(xStream.getValue());
			}
		});

		innerPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		verticalPanel.add(innerPanel);
		hp.add(verticalPanel);

		add(hp);
	}

	/**
	 * Hides the three inputs and their column-0 labels, leaving the checkbox row visible.
	 */
	private void setXStreamConfigVisibility(boolean enable) {
		xStreamNameText.setVisible(enable);
		xStreamUserText.setVisible(enable);
		xStreamPasswordText.setVisible(enable);

		// Label column:
		for (int i=4; i<=6; i++) {
			Widget widget = grid.getWidget(i,0);
			widget.setVisible(enable);
		}
	}

	private class OracleKeyUpHandler implements KeyUpHandler {
		public void onKeyUp(KeyUpEvent event) {
			// The && groups before the ||: an empty local user, password or port blocks only while
			// the new-database entry is selected, while an empty agent user or password always
			// blocks. Example: an existing database at index 2, agent user A, password p and blank
			// local fields gives Next and Finish enabled. The XStream fields trigger this check
			// but do not take part in it.
			if (controlDbList.getSelectedIndex() <= 0 && 
					(userText.getText().trim().length() == 0 ||
					 passwordText.getText().trim().length() == 0 ||
					 portText.getText().trim().length() == 0) || 
					 sqdrUserText.getText().trim().length() == 0 ||
					 sqdrPasswordText.getText().trim().length() == 0) {
				controller.allowNext(false);
				controller.allowFinish(false);
			} else {
				controller.allowNext(true);
				controller.allowFinish(true);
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
	 * @return the sqdrUserText
	 */
	public TextBox getSqdrUserText() {
		return sqdrUserText;
	}

	public void setSqdrUserText(String sqdrUserText) {
		this.sqdrUserText.setValue(sqdrUserText);
	}

	/**
	 * @return the portText
	 */
	public TextBox getPortText() {
		return portText;
	}

	/**
	 * @return the sqdrPasswordText
	 */
	public PasswordTextBox getSqdrPasswordText() {
		return sqdrPasswordText;
	}

	/**
	 * @param info the oracleInfo to set
	 */
	public void setOracleInfo(OracleInfo[] info) {
		// info must hold at least one entry, since index 0 is read before the length is checked;
		// the pluggable row is shown for any type of that entry other than 0.
		oracleInfo = info;
		pluggableDbs.clear();
		// Type 0 is a non-container database
		boolean pluggable = info[0].getType() != 0;
		grid.getWidget(2, 0).setVisible(pluggable);
		grid.getWidget(2, 1).setVisible(pluggable);

		// With more than one entry, the entries from index 1 fill the list, the first is
		// preselected and cached as selectedDb, and the XStream user defaults to a C##-prefixed
		// name, the form Oracle requires for common users in a container database. With one entry,
		// the list stays empty and disabled and that entry itself becomes the selection.
		if (info.length > 1) {
			xStreamUserText.setText("C##XSTRMADMIN");
			selectedDb = info[1];
			for (int i=1; i<info.length; i++)
				pluggableDbs.addItem(info[i].getName());
			pluggableDbs.setEnabled(true);
			pluggableDbs.setSelectedIndex(0);
		} else {
			xStreamUserText.setText("XSTRMADMIN");
			pluggableDbs.setEnabled(false);
			selectedDb = info[0];
		}
	}

	/**
	 * @return the selectedDb
	 */
	public OracleInfo getSelectedDb() {
		// Looks the selected name up across the whole array, so the first entry with a matching
		// name wins. An empty list gives index -1 and returns the cached value, which is null
		// before setOracleInfo has run.
		int index = pluggableDbs.getSelectedIndex();
		if (index >= 0) {
			String db = pluggableDbs.getItemText(index);
			for (OracleInfo oi : oracleInfo) {
				if (oi.getName().equals(db)) {
					selectedDb = oi;
					break;
				}
			}
		}
		return selectedDb;
	}

	public OracleInfo getParentDb() {
		// Example: a selection of type 2 returns the entry at index 0; a selection of any other
		// type, or none at all, returns null.
		OracleInfo selected = getSelectedDb();
		// Type 2 is a selected pluggable database
		if (selected != null && selected.getType() == 2)
			return oracleInfo[0];
		return null;
	}

	/**
	 * @return the oracleInfo
	 */
	public OracleInfo[] getOracleInfo() {
		return oracleInfo;
	}

	/**
	 * The value of the control DB ListBox.
	 * @return the database selected or null if none selected.
	 */
	public String getControlDb() {
		// Index 0 is the new-database placeholder and -1 means nothing is selected, so both give
		// null; only the name of an existing database is returned.
		if (controlDbList.getSelectedIndex() > 0)
			return controlDbList.getSelectedItemText();
		else
			return null;
	}

	/**
	 * @return the xStream
	 */
	public CheckBox getxStream() {
		return xStream;
	}

	/**
	 * @return the xStreamNameText
	 */
	public TextBox getxStreamNameText() {
		return xStreamNameText;
	}

	/**
	 * @return the xStreamUserText
	 */
	public TextBox getxStreamUserText() {
		return xStreamUserText;
	}

	/**
	 * @return the xStreamPasswordText
	 */
	public PasswordTextBox getxStreamPasswordText() {
		return xStreamPasswordText;
	}
}
