/*
 * Prompts for a user id and password and sends them with the agent's information to
 * updateHostComponents on the server. Connect stays disabled until both fields hold non-blank
 * text, and Enter in either field presses it. While a request runs the inputs are locked; failure
 * clears and unlocks them, success hides the dialog.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class UpdateDialog extends DialogBox {
    private SQDRManager manager;
	/**
	 * Passed to the server together with the typed credentials.
	 */
	private AgentInfo info;
    protected PasswordTextBox ptb;
    protected TextBox utb;
    protected Button loginButton;
    protected Button cancelButton;

    public UpdateDialog(SQDRManager manager, AgentInfo info) {
        this.manager = manager;
        this.info = info;
        
        // display title on the dialog box.
        this.setText("Update Host Components");
        // Kept so the anonymous handlers can hide the dialog; inside them this would refer to the
        // handler.
        final DialogBox dialogBox = this;
        // Animation is on for every GWT runtime whose version string does not start with 2.4.
        this.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));

        LoginKeyUpHandler lkh = new LoginKeyUpHandler();
        ptb = new PasswordTextBox();
        ptb.addKeyUpHandler(lkh);
        utb = new TextBox();
        utb.addKeyUpHandler(lkh);
       

        loginButton = new Button("Connect");
        loginButton.setEnabled(false);
        // The fixed element id lets the button be found in the page DOM by id.
        loginButton.getElement().setId("connectButton");
        cancelButton = new Button("Cancel");

        VerticalPanel dialogVPanel = new VerticalPanel();
        dialogVPanel.addStyleName("dialogVPanel");
        Grid grid = new Grid(3, 2);
        dialogVPanel.add(grid);
        grid.setWidget(0, 0, new Label("Userid:"));
        grid.setWidget(0, 1, utb);
        grid.setWidget(1, 0, new Label("Password:"));
        grid.setWidget(1, 1, ptb);
        HorizontalPanel hp = new HorizontalPanel();
        hp.setSpacing(15);
        hp.add(loginButton);
        hp.add(cancelButton);
        dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
        dialogVPanel.add(hp);
        setWidget(dialogVPanel);

        // Configure event handlers
        loginButton.addClickHandler(new ClickHandler() {
	    public void onClick(ClickEvent event) {
                // Inputs are locked while the request is pending so the credentials can't be
                // edited or sent again until it answers.
                loginButton.setEnabled(false);
                utb.setEnabled(false);
                ptb.setEnabled(false);

		BusyIndicator.busy();
		manager.getService().updateHostComponents(manager.getSessionId(), info, utb.getText(), ptb.getText(),
			new AsyncCallback<Void>() {
			    public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Failed to Update Host Components. \n" + caught.getMessage());
	    			// After a failure both fields are blank, so Connect stays disabled until a key
	    			// release re-evaluates it.
	    			utb.setText("");
	    			ptb.setText("");
	                        utb.setEnabled(true);
	                        ptb.setEnabled(true);
			    }

			    public void onSuccess(Void result) {
				BusyIndicator.done();
				dialogBox.hide();
			    }
			});
	    }
	});

        cancelButton.addClickHandler(new ClickHandler() {
	    public void onClick(ClickEvent event) {
		dialogBox.hide();
	    }
	});
        utb.setFocus(true);
    }

    private class LoginKeyUpHandler implements KeyUpHandler {
	public void onKeyUp(KeyUpEvent event) {
	    // Connect is enabled only while both fields hold non-blank text.
	    loginButton.setEnabled(utb.getText().trim().length() != 0 && ptb.getText().trim().length() != 0);
	    // Enter clicks only when the button is enabled, so with a blank field Enter does nothing.
	    if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
		if (loginButton.isEnabled()) {
		    loginButton.click();
		}
	    }
	}
    }    
}
