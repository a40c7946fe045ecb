/*
 * Builds a wizard page for agent logging and email notification settings and returns the entries
 * as key/value strings. The constructor lays out six labelled rows in a Grid inside a grouped
 * panel. The defaults are log level INFO, notification level WARNING and the notification checkbox
 * ticked. getProperties reads the current selections into a flat array of alternating keys and
 * values.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class AgentPanel extends VerticalPanel {
	
	/**
	 * Its options are the java.util.logging level names, from OFF through FINEST.
	 */
	private ListBox logLevel;
	private ListBox notificationLevel;
	private TextBox smtp;
	private CheckBox sqNotification;
	private TextBox to;
	private TextBox from;
	private WizardStepController controller;
	
	public AgentPanel() {
		add(new HTML(SQDRManager.getMessages().agentLoggingText()));
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);
		
		VerticalPanel verticalPanel = new VerticalPanel();
		verticalPanel.setStyleName("sq-widget-group");
		VerticalPanel innerPanel = new VerticalPanel();
		
		// One handler instance is shared by all three email text boxes.
		KeyUpHandler keyUpHandler = new AgentKeyUpHandler();
		
		logLevel = new ListBox();
		logLevel.addItem("OFF");
		logLevel.addItem("SEVERE");
		logLevel.addItem("WARNING");
		logLevel.addItem("INFO");
		logLevel.addItem("FINE");
		logLevel.addItem("FINER");
		logLevel.addItem("FINEST");
		// Index 3 selects INFO as the default.
		logLevel.setItemSelected(3, true);
		
		notificationLevel = new ListBox();
		notificationLevel.addItem("OFF");
		notificationLevel.addItem("SEVERE");
		notificationLevel.addItem("WARNING");
		// Offers only three levels; index 2 selects WARNING as the default.
		notificationLevel.setItemSelected(2, true);
		
		smtp = new TextBox();
		smtp.addKeyUpHandler(keyUpHandler);
		// Each email field accepts at most 256 characters.
		smtp.setMaxLength(256);
		
		to = new TextBox();
		to.addKeyUpHandler(keyUpHandler);
		to.setMaxLength(256);
		
		from = new TextBox();
		from.addKeyUpHandler(keyUpHandler);
		from.setMaxLength(256);
	
		sqNotification = new CheckBox();
		sqNotification.setValue(true);
		
		// Six rows by two columns, with labels in column 0 and inputs in column 1, in the order
		// log level, notification, SMTP, to, from and the notification checkbox.
		Grid grid = new Grid(6, 2);
		innerPanel.add(grid);
		grid.setWidth("518px");
		grid.setWidget(0, 0, new Label(SQDRManager.getMessages().logLevelText() + ":"));
		// Setting the width of the first label cell sizes the label column for every row.
		grid.getCellFormatter().setWidth(0, 0, "140px");
		grid.setWidget(0, 1, logLevel);
		grid.setWidget(1, 0, new Label(SQDRManager.getMessages().notificationText() + ":"));
		grid.setWidget(1, 1, notificationLevel);
		
		grid.setWidget(2, 0, new Label(SQDRManager.getMessages().emailSmtpText() + ":"));
		grid.setWidget(2, 1, smtp);
		smtp.setWidth("350px");
		grid.setWidget(3, 0, new Label(SQDRManager.getMessages().emailToText() + ":"));
		grid.setWidget(3, 1, to);
		to.setWidth("350px");
		grid.setWidget(4, 0, new Label(SQDRManager.getMessages().emailFromText() + ":"));
		grid.setWidget(4, 1, from);
		from.setWidth("350px");
		grid.setWidget(5, 0, new Label(SQDRManager.getMessages().sqNotificationText() + ":"));
		grid.setWidget(5, 1, sqNotification);
		// Right-aligns the grid inside the inner panel.
		innerPanel.setHorizontalAlignment(ALIGN_RIGHT);

		verticalPanel.add(innerPanel);

		hp.add(verticalPanel);		
		add(hp);
	}
	
	/**
	 * On each key release in an email field, checks whether all three fields hold non-whitespace
	 * text.
	 */
	private class AgentKeyUpHandler implements KeyUpHandler {
		@Override
		public void onKeyUp(KeyUpEvent event) {
			if (smtp.getText().trim().length() != 0 && to.getText().trim().length() != 0
					&& from.getText().trim().length() != 0) {
			}
		}
		
	}
	
	/**
	 * Stores the wizard controller supplied by the caller.
	 */
	public void addWizardStepController(WizardStepController controller) {
		this.controller = controller;
	}
	
	/**
	 * Returns six key/value pairs, with each key at an even index and its value at the next index;
	 * with the defaults, entries 0 and 1 are "logLevel" and "INFO".
	 */
	public String[] getProperties() {
		String[] retval = new String[12];
		retval[0] = "logLevel";
		retval[1] = logLevel.getItemText(logLevel.getSelectedIndex());
		retval[2] = "notificationLevel";
		retval[3] = notificationLevel.getItemText(notificationLevel.getSelectedIndex());
		retval[4] = "SmtpServer";
		// Text-box values are returned as typed, neither trimmed nor checked for emptiness.
		retval[5] = smtp.getText();
		retval[6] = "from";
		retval[7] = from.getText();
		retval[8] = "to";
		retval[9] = to.getText();
		retval[10] = "melletraNotification";
		// The checkbox is sent as a level name: ticked becomes SEVERE and unticked becomes OFF.
		retval[11] = (sqNotification.getValue() ? "SEVERE" : "OFF");
		return retval;
	}
}
