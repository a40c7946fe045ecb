/*
 * Builds the control and staging step: a checkbox for staging to a local DB2 database, port, user
 * and password fields, and a list of existing control databases fetched from the server while the
 * panel is constructed. Index 0 of the list is a placeholder for a new control database, and
 * credentials are required only when staging is on and that placeholder is selected. The click and
 * change handlers both re-run one validation routine that reports Next and Finish availability to
 * the wizard, which later reads the fields and getControlDb.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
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

public class UdbDetailPanel extends VerticalPanel {

    private CheckBox udbStaging;
    private TextBox portText;
    private TextBox userText;
    private PasswordTextBox passwordText;
    private WizardStepController controller;
    private ListBox controlDbList;
    /**
     * Holds the server's list as received; only the success callback reads it.
     */
    private String[] dbArray;
    
    public UdbDetailPanel() {

	add(new HTML(SQDRManager.getMessages().addUdbDetailText()));
	HorizontalPanel hp = new HorizontalPanel();
	hp.setSpacing(10);

	VerticalPanel vp = new VerticalPanel();
	vp.setSize("200px", "200px");
	vp.setStyleName("sq-widget-group");

	VerticalPanel vp2 = new VerticalPanel();
	KeyUpHandler uh = new UDBKeyUpHandler();

	portText = new NumericBox();
        portText.addKeyUpHandler(uh);
        portText.setMaxLength(5);
        // Default paired with the staging checkbox starting checked; the checkbox handler switches
        // it to and from 1527.
        portText.setValue("50000");

	udbStaging = new CheckBox();
	udbStaging.setValue(true);

	userText = new TextBox();
        userText.addKeyUpHandler(uh);
        userText.setMaxLength(255);
        userText.setTitle("Enter the userid used to connect to the local DB2/UDB database that will be used as control/staging database.");
        

	passwordText = new PasswordTextBox();
        passwordText.addKeyUpHandler(uh);
        passwordText.setMaxLength(255);
        
        controlDbList = new ListBox();
        // Index 0 is the placeholder; getControlDb and both handlers treat index 0 or below as a
        // new control database.
        controlDbList.addItem("<New Control DB>");
        
        	
        // Final so the callback can place the list into row 1 once results arrive; rows 0 and 2 to
        // 4 are filled right after the call is issued, before it answers.
        final Grid grid = new Grid(5, 2);
        // Stays busy until the callback runs; both the failure and success paths call done.
        BusyIndicator.busy();
        SQDRManager.getManager().getService().getExistingControlDatabases(SQDRManager.getManager().getSessionId(),
        	new AsyncCallback<String[]>() {

				@Override
				public void onFailure(Throwable caught) {
					BusyIndicator.done();
					// On failure the list keeps only the placeholder and is never added to the
					// grid.
					Window.alert("Request failed. \n" + caught.getMessage());
				}

				@Override
				public void onSuccess(String[] result) {
					dbArray = result;
					// With a null or empty result row 1 stays empty and the list is never shown,
					// so the selection stays on the placeholder and getControlDb returns null.
					if (dbArray != null && dbArray.length > 0) {
						for (String db : dbArray) {
							controlDbList.addItem(db);
						}
						grid.setWidget(1, 0, new Label(SQDRManager.getMessages().controlDbText() + ":"));
						grid.setWidget(1, 1, controlDbList);
						controlDbList.addChangeHandler(new ChangeHandler() {

							@Override
							public void onChange(ChangeEvent event) {
								// Credentials are only needed when staging to a new control database,
								// so they are disabled when an existing one is selected.
								boolean on = udbStaging.getValue() && (controlDbList.getSelectedIndex() <= 0);
								portText.setEnabled(on);
								userText.setEnabled(on);
								passwordText.setEnabled(on);	
								// The validation handler ignores its event, so null is passed just
								// to re-check the fields after the enabling changes.
								uh.onKeyUp(null);
							}
							
						});
					}
					BusyIndicator.done();
				}
        	});
        vp2.add(grid);
        grid.setWidget(0, 0, new Label("Stage to local DB2 database:"));
        grid.setWidget(0, 1, udbStaging);
        grid.setWidget(2, 0, new Label(SQDRManager.getMessages().portText() + ":"));
        grid.setWidget(2, 1, portText);
        grid.setWidget(3, 0, new Label(SQDRManager.getMessages().userText() + ":"));
        grid.setWidget(3, 1, userText);
        grid.setWidget(4, 0, new Label(SQDRManager.getMessages().passwordText() + ":"));
        grid.setWidget(4, 1, passwordText);

        vp2.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
        vp.add(vp2);
        hp.add(vp);

        vp = new VerticalPanel();
        vp.setSize("200px", "200px");
        vp.setStyleName("sq-widget-group");

        udbStaging.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				boolean enabled = udbStaging.getValue();
				// With the box checked and the port at 1527 the port goes back to 50000; every
				// other case, including unchecking, writes 1527.
				if (enabled && portText.getValue().equals("1527")) {
					portText.setValue("50000");
				} else {
					portText.setValue("1527");
				}
				// The credentials stay off while an existing control database is selected.
				enabled = enabled && controlDbList.getSelectedIndex() <= 0;
				portText.setEnabled(enabled);
				userText.setEnabled(enabled);
				passwordText.setEnabled(enabled);
				// Re-runs validation so Next and Finish follow the new staging state.
				uh.onKeyUp(null);
			}
        	
        });
        
        add(hp);

    }

    private class UDBKeyUpHandler implements KeyUpHandler {

	public void onKeyUp(KeyUpEvent event) {

	    
	    // Example: staging checked, placeholder selected and password blank turns Next and Finish
	    // off; picking an existing database or unchecking staging turns both on whatever the
	    // fields hold.
	    if(udbStaging.getValue() && controlDbList.getSelectedIndex() <= 0) {
		if (userText.getText().trim().length() == 0
			|| passwordText.getText().trim().length() == 0
			|| portText.getText().trim().length() == 0) {
		    controller.allowNext(false);
		    controller.allowFinish(false);
		} else {
		    controller.allowNext(true);
		    controller.allowFinish(true);
		}
	    }  else {
		controller.allowNext(true);
		controller.allowFinish(true);
	    }

	}
    }

    public void addWizardStepController(WizardStepController controller) {
	this.controller = controller;
    }

    public TextBox getUserText() {
        return userText;
    }

    public PasswordTextBox getPasswordText() {
        return passwordText;
    }

    public CheckBox getUdbStaging() {
        return udbStaging;
    }

    public TextBox getPortText() {
        return portText;
    }

    public String getControlDb() {
        // Index 0 is the placeholder and -1 means no selection, so both yield null, which the
        // wizard reads as adding no controlDB property.
        if (controlDbList.getSelectedIndex() > 0) {
        	return controlDbList.getSelectedItemText();
        }
        return null;
    }

}
