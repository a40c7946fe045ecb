/*
 * Presents a dialog of radio buttons for the supported database types; Continue hides it and opens
 * the wizard dialog for the chosen type, while Cancel only hides it. All seven radio buttons share
 * the group name "db type", so selecting one deselects the others, and IBM iSeries starts
 * selected.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A dialog box that allows the user to select the database type to add.
 */
public class DatabaseSelector extends DialogBox {
	private RadioButton iSeriesButton;
	private RadioButton udbButton;
	private RadioButton sqlServerButton;
	private RadioButton oracleButton;
	private RadioButton informixButton;
	private RadioButton mySqlButton;
	private RadioButton postgresButton;
	private Button okButton;
	private Button cancelButton;

	/**
	 * The constructor builds the GUI.
	 */
	public DatabaseSelector() {
		
		setText("Select Database Type...");

		VerticalPanel verticalPanel = new VerticalPanel();
		setWidget(verticalPanel);
		verticalPanel.setSize("340px", "181px");

		VerticalPanel groupPanel = new VerticalPanel();
		verticalPanel.add(groupPanel);
		groupPanel.setSize("182px", "69px");
		groupPanel.setStyleName("sq-widget-group");
		
		VerticalPanel innerPanel = new VerticalPanel();
		// Every button uses this same group name, which makes the choices mutually exclusive;
		// preselecting this one means a choice is already set before the user clicks anything.
		iSeriesButton = new RadioButton("db type", "IBM iSeries");
		iSeriesButton.setValue(true);
		innerPanel.add(iSeriesButton);
		
		udbButton = new RadioButton("db type", "IBM UDB LUW");
		innerPanel.add(udbButton);
		
		informixButton = new RadioButton("db type", "Informix");
		innerPanel.add(informixButton);
				
		sqlServerButton = new RadioButton("db type", "Microsoft SQL Server");
		innerPanel.add(sqlServerButton);
		

		mySqlButton = new RadioButton("db type", "MySQL");
		innerPanel.add(mySqlButton);

		oracleButton = new RadioButton("db type", "Oracle");
		innerPanel.add(oracleButton);
		
		postgresButton = new RadioButton("db type", "PostgreSQL");
		innerPanel.add(postgresButton);
		
		groupPanel.add(innerPanel);

		HorizontalPanel horizontalPanel = new HorizontalPanel();
		horizontalPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		
		okButton = new Button("Continue");
		okButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// startWizard hides this dialog before opening the next one.
				startWizard();
			}
		});
		
		cancelButton = new Button("Cancel");
		cancelButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                    cancel();
            }
		});
		
		horizontalPanel.add(okButton);
		okButton.setWidth("75px");

		horizontalPanel.add(cancelButton);
		cancelButton.setWidth("75px");

		verticalPanel.add(horizontalPanel);
		horizontalPanel.setWidth("340px");

	}

	/**
	 * Called if the user selects "Continue" button. Starts the corresponding wizard dialog box.
	 */
	private void startWizard() {
		hide();
		// Buttons are checked in a fixed order and the first selected one picks the wizard; each
		// wizard is created new and centered.
		if (udbButton.getValue()) {
			new UDBDataBaseWizard().center();
		} else if (iSeriesButton.getValue()) {
			new AS400DataBaseWizard().center();
		} else if (sqlServerButton.getValue()) {
			new MsSqlDataBaseWizard().center();
		} else if (oracleButton.getValue()) {
			new OracleDataBaseWizard().center();
		} else if (informixButton.getValue()) {
			new InformixDataBaseWizard().center();
		} else if (mySqlButton.getValue()) {
			new MySqlDataBaseWizard().center();
		} else if (postgresButton.getValue()) {
			new PostgresDataBaseWizard().center();
		} else {
			// Reached only if no radio button in the group is selected.
			Window.alert("Logic error, no database selected.");
		}
	}

	/**
	 * Called if the cancel button is selected. Just close the dialog.
	 */
	private void cancel() {
		// Hiding is all cancel does; no wizard is created.
		hide();
	}    
}
