/*
 * Shows a dialog that either sends diagnostic logs over FTP or has the server package them for
 * download, using the manager's service and session id. The Send/Save radio pair toggles the FTP
 * options and the action button's label. The Default checkbox hides the server, userid and
 * password fields, and a key handler enables Send once a server and password are typed. The action
 * button calls savesLogs or sendsLogs, optionally restricted to the selected agent, and shows a
 * busy indicator until the reply. A save reply opens a nested SaveLogsDialog whose Download button
 * opens the first returned file.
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
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.VerticalPanel;

public class SendLogsDialog extends DialogBox {

	private SQDRManager manager;
	private RadioButton send, save;
	private Button helpButton,saveButton, cancelButton;
	private CheckBox single;
	/**
	 * Captured once, at construction, from the navigation selection; it stays null when the
	 * selection is not a DatabaseAgent.
	 */
	private DatabaseAgent agent;
	/**
	 * Passed to both service calls. It stays null unless the single-agent box is checked and an
	 * agent was captured.
	 */
	private AgentInfo info;
	private VerticalPanel sendChoices;
	private CheckBox defaultFtp;
	private PasswordTextBox ptb;
	private TextBox utb;
	private TextBox ftp;
	private Label ftpLabel;
	private Label userLabel;
	private Label passwordLabel;

	public SendLogsDialog(final SQDRManager manager) {

		this.manager = manager;
		setText("Send or Save Diagnostics Logs");
		send = new RadioButton("sendGroup", "Send Files with FTP");
		send.setTitle("Sends Log files and control database using FTP.");
		// The handlers refer to fields assigned further down. This works because they run only on
		// clicks, after the constructor has finished.
		send.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				saveButton.setText("Send");
				sendChoices.setVisible(true);
				// && binds tighter than ||, so the button is enabled either when Default is
				// checked, or when both server and password are non-blank.
				saveButton.setEnabled(defaultFtp.getValue() || ftp.getText().trim().length() != 0 && ptb.getText().trim().length() != 0);
			}
		});
		save = new RadioButton("sendGroup", "Save to local ZIP file");
		save.setTitle("Save Log files and control database to a local ZIP file.");
		save.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				saveButton.setText("Save");
				sendChoices.setVisible(false);
				// A local ZIP file needs no FTP server or password.
				saveButton.setEnabled(true);
			}
		});
		// Send starts selected, matching the button's initial "Send" label and the visible FTP
		// options.
		send.setValue(true);
		Grid grid = new Grid(2,2);

		single = new CheckBox();
		single.setValue(false);

		TreeItem selection = manager.getNavigationPanel().getCurrentSelection();
		if (selection != null) {
			if (selection instanceof DatabaseAgent) {
				agent = (DatabaseAgent)selection;
			}
		}
		if (agent == null) {
			// With no agent the box cannot be ticked, so requests always cover every agent.
			single.setEnabled(false);
		}
		grid.setWidget(0,0, new Label("Logs for selected agent only:"));
		grid.setWidget(0, 1, single);

		VerticalPanel panel = new VerticalPanel();
		panel.add(send);
		panel.add(save);
		panel.add(grid);

		sendChoices = new VerticalPanel();
		defaultFtp = new CheckBox();
		defaultFtp.setValue(true);
		defaultFtp.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Toggling Default clears all three fields, whichever way it goes.
				ptb.setText("");
				utb.setText("");
				ftp.setText("");
				ptb.setEnabled(!defaultFtp.getValue());
				utb.setEnabled(!defaultFtp.getValue());
				ftp.setEnabled(!defaultFtp.getValue());
				ptb.setVisible(!defaultFtp.getValue());
				utb.setVisible(!defaultFtp.getValue());
				ftp.setVisible(!defaultFtp.getValue());
				passwordLabel.setVisible(!defaultFtp.getValue());
				userLabel.setVisible(!defaultFtp.getValue());
				ftpLabel.setVisible(!defaultFtp.getValue());
				// Unchecking Default disables Send until the key handler sees a server and a
				// password; checking it enables Send again.
				saveButton.setEnabled(defaultFtp.getValue());
			}
		});
		LoginKeyUpHandler enterListener = new LoginKeyUpHandler();

		ftp = new TextBox();
		ftp.addKeyUpHandler(enterListener);
		ptb = new PasswordTextBox();
		ptb.addKeyUpHandler(enterListener);
		utb = new TextBox();
		utb.addKeyUpHandler(enterListener);
		ftp.setEnabled(false);
		ptb.setEnabled(false);
		utb.setEnabled(false);
		// The grid variable is reused; the first grid is already in the panel.
		grid = new Grid(4, 2);
		grid.setWidget(0, 0, new Label("Default:"));
		grid.setWidget(0, 1, defaultFtp);
		ftpLabel = new Label("FTP Server:");
		grid.setWidget(1, 0, ftpLabel);
		grid.setWidget(1, 1, ftp);
		userLabel = new Label("Userid:");
		grid.setWidget(2, 0, userLabel);
		grid.setWidget(2, 1, utb);
		passwordLabel = new Label("Password:");
		grid.setWidget(3, 0, passwordLabel);
		grid.setWidget(3, 1, ptb);
		sendChoices.add(grid);
		panel.add(sendChoices);


		helpButton = new Button("Help");
		helpButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				Window.open(GWT.getHostPageBaseURL()+"info/index.html#Send_Logs_to_MelleTra.htm", "sqdrhelp", "");
			}
		});
		saveButton = new Button("Send");
		saveButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				if (single.getValue()) {
					if (agent != null) {
						info = agent.getInfo();
					}
				}
				if (save.getValue()) {
					// Every busy() call is paired with done() in both callbacks, so the indicator
					// clears on failure as well.
					BusyIndicator.busy();
					manager.getService().savesLogs(manager.getSessionId(), info, new AsyncCallback<String[]>() {
						public void onFailure(Throwable caught) {
							BusyIndicator.done();
							SendLogsDialog.this.hide();
							Window.alert("Request failed. \n"+caught.getMessage());
						}

						public void onSuccess(String[] result) {
							BusyIndicator.done();
							SendLogsDialog.this.hide();
							// A null or empty reply only alerts the user. Otherwise only the first
							// returned name is used.
							if (result == null || result.length == 0) {
								Window.alert("No log files available for download.");
							}
							else {
								// For example, a reply of "logs.zip" yields the host page base URL
								// followed by "downloads/logs.zip".
								String link = GWT.getHostPageBaseURL()+"downloads/"+result[0];
								(new SaveLogsDialog(link, result[0])).center();
							}
						}
					});
				}
				else {
					BusyIndicator.busy();
					manager.getService().sendsLogs(manager.getSessionId(), info, utb.getText(), ptb.getText(), ftp.getText(),  new AsyncCallback<String[]>() {
						public void onFailure(Throwable caught) {
							BusyIndicator.done();
							SendLogsDialog.this.hide();
							Window.alert("Request failed. \n"+caught.getMessage());
						}

						public void onSuccess(String[] result) {
							BusyIndicator.done();
							SendLogsDialog.this.hide();
							// A null reply closes the dialog silently. Otherwise each returned
							// string becomes one line of the alert.
							if (result == null) {
								return;
							}
							StringBuffer buf = new StringBuffer();
							for (String msg : result) {
								buf.append(msg);
								buf.append('\n');
							}
							Window.alert(buf.toString());
						}
					});
				}
			}
		});

		cancelButton = new Button("Cancel");
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				SendLogsDialog.this.hide();
			}
		});
		// Default starts checked, so the FTP fields and their labels start disabled and hidden.
		ptb.setEnabled(!defaultFtp.getValue());
		utb.setEnabled(!defaultFtp.getValue());
		ftp.setEnabled(!defaultFtp.getValue());
		ptb.setVisible(!defaultFtp.getValue());
		utb.setVisible(!defaultFtp.getValue());
		ftp.setVisible(!defaultFtp.getValue());
		passwordLabel.setVisible(!defaultFtp.getValue());
		userLabel.setVisible(!defaultFtp.getValue());
		ftpLabel.setVisible(!defaultFtp.getValue());
		// Help sits in one spaced panel, and Send/Save and Cancel in another, inside a
		// right-aligned row.
		HorizontalPanel hp = new HorizontalPanel();
		hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		HorizontalPanel inner = new HorizontalPanel();
		inner.setSpacing(25);
		inner.add(helpButton);
		hp.add(inner);
		inner = new HorizontalPanel();
		inner.setSpacing(25);
		inner.add(saveButton);
		inner.add(cancelButton);
		hp.add(inner);
		panel.add(hp);

		add(panel);
		
	}
	/**
	 * Attached to the server, userid and password boxes. Enter clicks the action button only while
	 * it is enabled.
	 */
	private class LoginKeyUpHandler implements KeyUpHandler {
		public void onKeyUp(KeyUpEvent event) {
			// A userid is not required to enable Send, only a server and password.
			saveButton.setEnabled(ftp.getText().trim().length() != 0 &&
					ptb.getText().trim().length() != 0);
			if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
				if (saveButton.isEnabled()) {
					saveButton.click();
				}
			}
		}
	}

	/**
	 * Offers the prepared file; hiding itself before opening keeps the dialog from lingering
	 * behind the new window.
	 */
	public class SaveLogsDialog extends DialogBox {
		
		private Button saveButton, cancelButton;
		
		public SaveLogsDialog(final String link, final String title) {
			setText("Download "+title);

			cancelButton = new Button("Cancel");
			cancelButton.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					SaveLogsDialog.this.hide();
				}
			});
			saveButton = new Button("Download");
			saveButton.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					SaveLogsDialog.this.hide();
					// The file name doubles as the target window name.
					Window.open(link, title, "");
				}
			});
			HorizontalPanel hp = new HorizontalPanel();
			hp.setSpacing(25);
			hp.add(cancelButton);
			hp.add(saveButton);
			add(hp);
			
		}
	}
}
