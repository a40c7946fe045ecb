/*
 * Builds a maintenance screen for SQDR agents inside a split layout, with a masthead and query
 * controls on top and a scroll panel of results below. When the manager has no session id, the
 * constructor first shows a login dialog; a successful login stores the session and a cookie. On
 * either path getAgents then fetches the agents, and populateQueryPanel builds the agent and task
 * lists from them. The Run button calls execute, which clears earlier results, marks the busy
 * indicator and dispatches on the selected task index to one RPC helper or dialog, whose callback
 * or cancel ends the busy state.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ButtonBase;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class MaintenancePanel extends SplitLayoutPanel {

	/**
	 * Top area of the split layout; it holds the masthead and, once agents arrive, the agent and
	 * task grid added by populateQueryPanel.
	 */
	private VerticalPanel upper = new VerticalPanel();
	private MastHead mh;
	private SQDRManager mgr;

	protected FocusWidget sendButton;
	public ButtonBase nameField;
	public Button loginButton;
	/**
	 * Used first by the login dialog, then reassigned in populateQueryPanel to show the selected
	 * agent's connection user; handlers read whichever instance the field holds when they run.
	 */
	private PasswordTextBox ptb;
	private TextBox utb;
	private Button helpButton;
	private SessionContext context;

	/**
	 * Output of the last find task; execute removes and nulls these before each run so old results
	 * do not stack in the scroll panel.
	 */
	protected CellTable<String[]> table;
	protected HTML rowCount;
	/**
	 * Agents in display order, filled by getAgents; entry i of agentList is agents[i], and index 0
	 * is where a type 0 agent is placed.
	 */
	protected AgentInfo[] agents;
	protected ScrollPanel scrollPanel;

	private ListBox agentList;

	private ListBox taskList;
	private RadioButton controlDbButton;
	private RadioButton sourceDbButton;
	private SuggestBox driver;
	private TextBox url;

	private TextArea ta;
	private Button executeButton;
	/**
	 * Subscription picker for the selected agent, rebuilt on each change to a non-zero agent entry
	 * and set to null for entry 0; the validate task runs through it.
	 */
	private SubscriptionPanel subs;

	/**
	 * Suggestions offered in the JDBC driver box through a MultiWordSuggestOracle.
	 */
	private static final String[] DRIVER_NAMES = {
		"com.microsoft.sqlserver.jdbc.SQLServerDriver",
		"com.ibm.db2.jcc.DB2Driver",
		"com.ibm.as400.access.AS400JDBCDriver",
		"oracle.jdbc.OracleDriver"
	};

	/**
	 * Positions in this array are the indices that execute and the task change handler dispatch
	 * on, so reordering the labels changes which action runs.
	 */
	private static final String[] TASK_NAMES = {
		"Export Metadata",
		"Validate Metadata",
		"Launch RecordDump Utility",
		"Find Unused Control Database",
		"Find Unused Control Schema",
		"Generate Agent Process Dump",
		"Generate FMP Process Dump",
		"Drop Unused Control Database",
		"Drop Unused Control Schema"
	};

	private static final List<String> DRIVERS = Arrays.asList(DRIVER_NAMES);

	public MaintenancePanel(final SQDRManager sqdrManager) {

		upper.setWidth("100%");
		upper.getElement().setAttribute("style","padding:2px;");
		mh = new MastHead(sqdrManager);
		upper.add(mh);
		addNorth(upper, 300);

		scrollPanel =   new ScrollPanel();
		scrollPanel.getElement().getStyle().setMarginLeft(2, Style.Unit.PX);
		add(scrollPanel);
		final SQDRManager mgr = sqdrManager;

		this.mgr = mgr;
		// A null session id means no prior login: the dialog path fetches agents only after the
		// login RPC succeeds, while the else path reuses the stored context at once.
		if (mgr.getSessionId() == null) {
			// Create a dialog box and set the caption text
			final DialogBox dialogBox = new DialogBox();
			dialogBox.setText("Connect to SQDR Control Center");

			// Animation is turned off when the GWT version string starts with 2.4.
			dialogBox.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));

			// Create a key up handler for enter key.
			class LoginKeyUpHandler implements KeyUpHandler {

				/**
				 * One instance serves both text boxes, so the enabled state is recomputed after a
				 * key in either box, and Enter clicks Login only if that check just passed.
				 */
				public void onKeyUp(KeyUpEvent event) {

					// Login is enabled only while both fields hold non-blank text.
					loginButton.setEnabled(utb.getText().trim().length() != 0 && ptb.getText().trim().length() != 0);

					// Log in when Enter is pressed.
					if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
						if (loginButton.isEnabled())
							loginButton.click();
					}
				}

			}

			// Try to login when the enter key is pressed or login is clicked.
			LoginKeyUpHandler enterListener = new LoginKeyUpHandler();
			ptb = new PasswordTextBox();
			ptb.addKeyUpHandler(enterListener);
			utb = new TextBox();
			utb.addKeyUpHandler(enterListener);

			// Add a help button at the bottom of the dialog
			helpButton = new Button("Help");
			helpButton.addClickHandler(new ClickHandler() {

				public void onClick(ClickEvent event) {
					Window.open(GWT.getHostPageBaseURL() + "info/index.html#Connecting_to_SQDR_Manager.htm",
							"sqdrhelp",
							"");
				}

			});

			loginButton = new Button("Login");
			// Starts disabled because both fields are empty until the first key-up.
			loginButton.setEnabled(false);
			loginButton.getElement().setId("loginButton");
			VerticalPanel dialogVPanel = new VerticalPanel();
			dialogVPanel.addStyleName("dialogVPanel");

			Grid grid = new Grid(3,2);
			dialogVPanel.add(grid);
			grid.setWidget(0, 0, new Label("Userid:"));
			grid.setWidget(0, 1, utb);
			grid.setWidget(1, 0, new Label("Password:"));
			grid.setWidget(1, 1, ptb);
			HorizontalPanel buttonPanel = new HorizontalPanel();
			buttonPanel.setSpacing(25);
			buttonPanel.add(helpButton);
			buttonPanel.add(loginButton);
			dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
			dialogVPanel.add(buttonPanel);
			dialogBox.setWidget(dialogVPanel);

			// Log in and close the DialogBox on success
			loginButton.addClickHandler(new ClickHandler() {

				public void onClick(ClickEvent event) {
					// Disabling the inputs blocks a second submit while the RPC is pending; on
					// failure the fields are cleared and re-enabled, but the button stays disabled
					// until the next key-up re-evaluates it.
					loginButton.setEnabled(false);
					utb.setEnabled(false);
					ptb.setEnabled(false);
					mgr.getService().login(utb.getText(), ptb.getText(), new AsyncCallback<SessionContext>() {
						public void onFailure(Throwable caught) {
							Window.alert("Login request failed. \n" + caught.getMessage());
							utb.setText("");
							ptb.setText("");
							utb.setEnabled(true);
							ptb.setEnabled(true);
						}

						public void onSuccess(SessionContext result) {
							context = result;
							mgr.setSessionId(context.getSessionId());
							// The product is computed in int arithmetic: 14*24*60*60*1000 =
							// 1,209,600,000 ms, below the int maximum of 2,147,483,647, and is
							// then widened to long.
							final long DURATION = 14 * 24 * 60 * 60 * 1000; //duration remembering login: 2 weeks
							Date expires = new Date(System.currentTimeMillis() + DURATION);
							SQDRManager.setSessionCookie(context.getSessionId(), expires);
							mh.setUser(context.getUser());
							mh.setServer(context.getServer());
							mh.setVersion(context.getVersion());
							dialogBox.hide();
							// Agents are fetched only now, once the session id the RPC needs has
							// been set.
							getAgents();
						}
					});
				}

			});

			// Show the dialog box
			dialogBox.center();
			utb.setFocus(true);

		} else {
			// A session already exists, so the masthead is filled from the stored context without
			// showing a dialog.
			this.context = mgr.getContext();

			mh.setUser(context.getUser());
			mh.setServer(context.getServer());
			mh.setVersion(context.getVersion());
			getAgents();

		}

	}

	private void getAgents() {
		BusyIndicator.busy();
		// Both callbacks end the busy indicator, so a failed fetch does not leave it running.
		mgr.getService().getAgents(mgr.getSessionId(), new AsyncCallback<AgentInfo[]>() {
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Request failed. \n" + caught.getMessage());
			}

			public void onSuccess(AgentInfo[] result) {
				BusyIndicator.done();
				// Reorders the result in two passes: the first puts a type 0 agent at index 0 and
				// counts it in destIx, the second appends the rest in their original order.
				// Example: types [2, 0, 1] give agents ordered [type 0, type 2, type 1], with
				// destIx ending at 3.
				agents = new AgentInfo[result.length];
				int destIx = 0;
				// Type 0 agent goes first, the others follow
				for (AgentInfo agent : result) {
					if (agent.getType() == 0) {
						agents[0] = agent;
						destIx++;
					}
				}
				for (AgentInfo agent : result) {
					if (agent.getType() != 0)
						agents[destIx++] = agent;
				}
				// The panel is built only once agents exist, because populateQueryPanel reads
				// agents[0].
				populateQueryPanel();
			}
		});
	}

	protected void populateQueryPanel() {

		Grid grid = new Grid(3,5);

		agentList = new ListBox();

		// The list order mirrors agents, so the selected index doubles as the array index in every
		// handler.
		for (AgentInfo info : agents) {
			agentList.addItem(info.getName());
		}

		taskList = new ListBox();
		for (String task : TASK_NAMES) {
			taskList.addItem(task);
		}

		// The handler uses controlDbButton, sourceDbButton, driver, url and executeButton, which
		// are created further down; it only runs on later events, after they exist.
		ChangeHandler handler = new ChangeHandler() {

			public void onChange(ChangeEvent event) {
				AgentInfo info = null;
				info = agents[agentList.getSelectedIndex()];
				// Switching agent empties the results area and resets the task to its first entry.
				scrollPanel.clear();
				taskList.setSelectedIndex(0);

				// Entry 0 holds the type 0 agent: the source option is disabled and the radio is
				// forced to control, so the else branch shows the agent's own user, driver and
				// URL. For other agents either radio applies, and the fields switch between the
				// source connection (user, jdbcurl, driver) and the agent's control connection.
				if (agentList.getSelectedIndex() == 0) {
					controlDbButton.setEnabled(true);
					controlDbButton.setValue(true);
					sourceDbButton.setEnabled(false);
					ptb.setEnabled(false);
					utb.setEnabled(false);
					driver.getValueBox().setEnabled(false);
					url.setEnabled(false);
					ptb.setText("");
					if (!controlDbButton.getValue()) {
						utb.setText(info.getUser());
						url.setText(info.getJdbcurl());
						driver.setText(info.getDriver());
					} else {

						utb.setText(info.getAgentuser());
						driver.setText(info.getAgentdriver());
						url.setText(info.getAgentjdbcurl());
					}
					executeButton.setEnabled(true);
					// The control agent has no subscriptions to validate.
					subs = null;
				} else {
					controlDbButton.setEnabled(true);

					sourceDbButton.setEnabled(true);
					ptb.setEnabled(false);
					utb.setEnabled(false);
					driver.getValueBox().setEnabled(false);
					url.setEnabled(false);
					ptb.setText("");
					if (!controlDbButton.getValue()) {
						utb.setText(info.getUser());
						url.setText(info.getJdbcurl());
						driver.setText(info.getDriver());
					} else {

						utb.setText(info.getAgentuser());
						driver.setText(info.getAgentdriver());
						url.setText(info.getAgentjdbcurl());

					}
					// Each change builds a fresh subscription panel for the newly selected agent.
					addSubscriptionPicker(info, false);
				}

			}

			// Adds the panel to the scroll panel hidden and loads it ahead of time with
			// refresh(true); the task handler reveals it when Validate Metadata is chosen.
			private void addSubscriptionPicker(AgentInfo info, boolean b) {
				subs = new SubscriptionPanel(info, mgr);
				scrollPanel.add(subs);
				subs.setVisible(false);
				subs.setUsedOutsideMainPanel(true);
				subs.refresh(true);
			}
		};

		agentList.addChangeHandler(handler);
		// Programmatic selection in a GWT ListBox does not fire a change event, so the initial
		// connection fields are set directly from agents[0] further down.
		agentList.setSelectedIndex(0);

		taskList.addChangeHandler(new ChangeHandler() {

			public void onChange(ChangeEvent event) {

				AgentInfo info = null;
				info = agents[agentList.getSelectedIndex()];
				// Picking a task makes Run usable again.
				executeButton.setEnabled(true);
				// Only agents with type above 0 get a subscription panel. For them, task 1 puts
				// the panel into the scroll panel with setWidget, replacing other content, and any
				// other task hides it.
				if (info.getType() > 0) {
					int index = taskList.getSelectedIndex();
					if (index == 1) {
						scrollPanel.setWidget(subs);
						subs.setVisible(true);
						subs.refresh(false);
					} else {
						subs.setVisible(false);
					}
				}
			}

		});

		taskList.setSelectedIndex(0);



		// Both radios share the group name typ, so selecting one clears the other.
		controlDbButton = new RadioButton("typ","Control Database");
		controlDbButton.setValue(true);
		// Either radio reruns the agent change handler to switch the connection fields; that
		// handler never reads its event, so passing null works.
		ClickHandler clickHandler = new ClickHandler() {

			public void onClick(ClickEvent event) {
				handler.onChange(null);

			}

		};
		controlDbButton.addClickHandler(clickHandler);

		sourceDbButton = new RadioButton("typ","Source Database");
		sourceDbButton.addClickHandler(clickHandler);
		ptb = new PasswordTextBox();
		utb = new TextBox();
		MultiWordSuggestOracle oracle = new MultiWordSuggestOracle();
		oracle.addAll(DRIVERS);
		driver = new SuggestBox(oracle);
		driver.setWidth("200px");
		url = new TextBox();
		url.setWidth("450px");

		// This initial state matches the entry-0 branch of the change handler: the control
		// connection is shown, and the source option and all connection fields are disabled.
		AgentInfo info = agents[0];
		utb.setText(info.getAgentuser());
		driver.setText(info.getAgentdriver());
		url.setText(info.getAgentjdbcurl());

		sourceDbButton.setEnabled(false);
		ptb.setEnabled(false);
		utb.setEnabled(false);
		driver.getValueBox().setEnabled(false);
		url.setEnabled(false);

		executeButton = new Button("Run...");
		executeButton.setEnabled(true);

		executeButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				execute();
			}


		});

		grid.setWidget(0, 0, agentList);
		grid.setWidget(0, 4, taskList);
		grid.setWidget(2, 4, executeButton);
		upper.add(grid);

		ta = new TextArea();
		ta.getElement().setAttribute("style","padding:2px;");
		ta.setCharacterWidth(180);
		ta.setVisibleLines(10);
		ta.setReadOnly(true);
		ta.addKeyUpHandler(new KeyUpHandler() {

			public void onKeyUp(KeyUpEvent event) {
				// Run is enabled whenever the text is non-blank.
				if (ta.getValue().trim().length() != 0 ) {
					executeButton.setEnabled(true);
				} else {
					executeButton.setEnabled(false);
				}

			}

		});



	}

	private void execute() {

		// Removes the previous run's table and message so the new result is the only output.
		if (table != null) {
			scrollPanel.remove(table);
			table = null;
		}

		if (rowCount != null) {
			scrollPanel.remove(rowCount);
			rowCount = null;
		}

		// The scroll panel holds one widget: results take the place of the subscription panel.
		if (subs != null && taskList.getSelectedIndex() != 1)
			scrollPanel.remove(subs);

		// Busy is set before dispatch; each task path ends it in its RPC callback, in its dialog's
		// Cancel, or at the final line for a task that sends nothing.
		BusyIndicator.busy();
		AgentInfo info = null;
		String driver = null;
		String url = null;
		String user = null;
		String pwd = null;
		String sql = ta.getSelectedText();

		if (sql == null || sql.trim().length() == 0)
			sql = ta.getValue();

		// Every list entry is an agent, which supplies its own connection info.
		info = agents[agentList.getSelectedIndex()];

		// Indices follow TASK_NAMES: 0 export, 1 validate, 3 and 4 find unused, 5 and 6 process
		// dumps, 7 and 8 drop dialogs.
		if (taskList.getSelectedIndex() == 0) {
			exportMetaData(info);
			return;
		}

		if (taskList.getSelectedIndex() == 1) {
			// Since && binds tighter than ||, the test reads: subs is null, or there is neither
			// select-all nor any checked row.
			if (subs == null || !subs.selectAll && subs.checkCount == 0) {
				BusyIndicator.done();
				Window.alert("No Subscriptions selected. \n");
				return;
			} else {
				// Validation is handed to the subscription panel as VALIDATE_TASK. It is
				// refused when there is no select-all and no checked row.
				subs.doTask(MenuHandler.VALIDATE_TASK);
				return;
			}
		}

		if (taskList.getSelectedIndex() == 3) {
			getUnusedControlDatabases();
			return;
		}

		if (taskList.getSelectedIndex() == 4) {
			// For agents with type above 0 the schema search is limited to their control database;
			// the type 0 agent passes null.
			getUnusedControlSchemas(info.getType() > 0 ? info.getControldb() : null);
			return;
		}

		if (taskList.getSelectedIndex() == 5) {
			// Mask 7 is sent for the agent dump and 0 for the FMP dump; the success message picks
			// its directory by whether the mask is nonzero.
			generateProcessDump(info, 7 );
			return;
		}

		if (taskList.getSelectedIndex() == 6) {
			generateProcessDump(info,0 );
			return;
		}

		if (taskList.getSelectedIndex() == 7) {
			dropDatabase(info  );
			return;
		}

		if (taskList.getSelectedIndex() == 8) {
			dropDatabaseSchema(info  );
			return;
		}

		// No task above ran (Launch RecordDump Utility sends nothing), so nothing will clear busy.
		BusyIndicator.done();
	}

	/**
	 * Opens a dialog to pick a control database and type a schema, then sends both to
	 * deleteUnusedControlDatabase as one string joined by a semicolon, for example CTL1;SCHEMA1.
	 * The dialog hides before the RPC, and busy ends in its callbacks or on Cancel.
	 */
	private void dropDatabaseSchema(AgentInfo info) {


		// Create a dialog box and set the caption text
		final DialogBox dialogBox = new DialogBox();
		dialogBox.setText("Drop Unused Control Schema");

		dialogBox.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));
		final Button executeButton = new Button("Drop");

		// Drop stays disabled until a database is selected and the schema is non-blank; the change
		// handlers below only ever enable it and never disable it again.
		executeButton.setEnabled(false);

		executeButton.getElement().setId("executeButton");
		final TextBox schema = new TextBox();
		final ListBox controlDbList = new ListBox();

		executeButton.addClickHandler(new ClickHandler() {

			public void onClick(ClickEvent event) {
				dialogBox.hide();
				mgr.getService().deleteUnusedControlDatabase(mgr.getSessionId(), controlDbList.getSelectedItemText()+";"+ schema.getText(), new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						BusyIndicator.done();
						Window.alert("Failed to execute. \n" + caught.getMessage());
					}

					public void onSuccess(String result) {
						BusyIndicator.done();
						Window.alert("Drop of " + schema.getText() + " inititiated. See Launch Agent Diagnostcs for result.\n" + result);

					}
				});
			}

		});

		Button cancelButton = new Button("Cancel");

		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				BusyIndicator.done();
				dialogBox.hide();
			}
		});

		// The set skips repeats, so agents sharing a control database add it to the list once, in
		// first-seen order, and the type 0 agent adds nothing.
		HashSet<String> hs = new HashSet<String>();

		for (AgentInfo agt : agents) {
			if (agt.getType() > 0 && !hs.contains(agt.getControldb()) ) {
				controlDbList.addItem(agt.getControldb());
				hs.add(agt.getControldb());
			}
		}

		controlDbList.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				if (controlDbList.getSelectedIndex() >= 0 && schema.getText().trim().length() > 0)
					executeButton.setEnabled(true);
			}

		});

		// A text box change event fires when the box loses focus after an edit, not on each key,
		// so Drop enables only after the user leaves the field.
		schema.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				if (controlDbList.getSelectedIndex() >= 0 && schema.getText().trim().length() > 0)
					executeButton.setEnabled(true);
			}

		});

		VerticalPanel dialogVPanel = new VerticalPanel();
		dialogVPanel.addStyleName("dialogVPanel");
		Grid grid = new Grid(3,2);
		dialogVPanel.add(grid);
		grid.setWidget(0, 0, new Label("Control DB:"));
		grid.setWidget(0, 1, controlDbList);
		grid.setWidget(1, 0, new Label("Schema:"));
		grid.setWidget(1, 1, schema);
		HorizontalPanel buttonPanel = new HorizontalPanel();
		buttonPanel.setSpacing(25);
		buttonPanel.add(cancelButton);
		buttonPanel.add(executeButton);
		dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		dialogVPanel.add(buttonPanel);
		dialogBox.setWidget(dialogVPanel);
		// Preselects the first database when any exist, so typing a schema alone can enable Drop.
		if (controlDbList.getItemCount() > 0)
			controlDbList.setSelectedIndex(0);

		// Show the dialog box
		dialogBox.center();




	}

	/**
	 * Follows the same dialog flow as dropDatabaseSchema, but the control database name is typed
	 * freely and sent alone to deleteUnusedControlDatabase; Drop enables once the name is
	 * non-blank.
	 */
	private void dropDatabase(AgentInfo info) {


		// Create a dialog box and set the caption text
		final DialogBox dialogBox = new DialogBox();
		dialogBox.setText("Drop Unused Control Database");

		dialogBox.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));
		final Button executeButton = new Button("Drop");

		executeButton.setEnabled(false);

		executeButton.getElement().setId("executeButton");
		final TextBox database = new TextBox();

		executeButton.addClickHandler(new ClickHandler() {

			public void onClick(ClickEvent event) {
				dialogBox.hide();
				mgr.getService().deleteUnusedControlDatabase(mgr.getSessionId(), database.getText(), new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						BusyIndicator.done();
						Window.alert("Failed to execute. \n" + caught.getMessage());
					}

					public void onSuccess(String result) {
						BusyIndicator.done();
						Window.alert("Drop of " + database.getText() + " executed.\n" + result);

					}
				});
			}

		});

		Button cancelButton = new Button("Cancel");

		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				BusyIndicator.done();
				dialogBox.hide();
			}
		});

		database.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				if (database.getText().trim().length() > 0)
					executeButton.setEnabled(true);
			}

		});


		VerticalPanel dialogVPanel = new VerticalPanel();
		dialogVPanel.addStyleName("dialogVPanel");

		Grid grid = new Grid(3,2);
		dialogVPanel.add(grid);
		grid.setWidget(0, 0, new Label("Control DB:"));
		grid.setWidget(0, 1, database);
		HorizontalPanel buttonPanel = new HorizontalPanel();
		buttonPanel.setSpacing(25);
		buttonPanel.add(cancelButton);
		buttonPanel.add(executeButton);
		dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		dialogVPanel.add(buttonPanel);
		dialogBox.setWidget(dialogVPanel);

		// Show the dialog box
		dialogBox.center();




	}

	private void generateProcessDump(final AgentInfo info, int optionMask) {
		// Kept for the success message: a nonzero mask points to the agent's directory, zero to
		// the DB2/UDB instance directory.
		final int options = optionMask;

		mgr.getService().generateDump(info, mgr.getSessionId(), optionMask, new AsyncCallback<Void>() {
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Failed to execute. \n" + caught.getMessage());
			}

			public void onSuccess(Void v) {
				BusyIndicator.done();
				Window.alert("Finished generating process dump for " + info.getName() + ".\n" + "Files available in " + (options != 0 ? info.getDirectory() : "DB2/UDB instance directory"));
			}
		});

	}

	/**
	 * Lists unused control schemas, optionally limited to one control database, as a two-column
	 * table; a null or empty result adds a message instead.
	 */
	private void getUnusedControlSchemas(String controldb) {
		mgr.getService().getUnusedControlSchemas(mgr.getSessionId(), controldb, new AsyncCallback<String[][]>() {
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Failed to get unused control database schemas. \n" + caught.getMessage());
			}

			public void onSuccess(String[][] result) {
				BusyIndicator.done();
				if (result == null || result.length == 0) {
					rowCount = new HTML("No Unused Control Databases found");
					scrollPanel.add(rowCount);
					return;

				}

				// The page size equals the row count, so every row shows on one page.
				table = new CellTable<String[]>(result.length,  (TableResources) GWT.create(TableResources.class));
				String[] columnNames = new String[] {"Database Name", "Schema"};
				int index = 0;
				// Each column gets the running index, so column 0 reads row[0] and column 1 reads
				// row[1] of the reshaped rows.
				for ( String name : columnNames) {
					TextColumn<String[]> column = new DynamicTextColumn<String[]>(index++) {

						@Override
						public String getValue(String[] object) {
							return object[colIndex];

						}

					};
					// Three non-breaking spaces pad each header.
					table.addColumn(column,name + "\u00a0\u00a0\u00a0");
				}

				table.setWidth("100%");

				// First value is the database, the remaining values are joined into the schema column
				String[][] reshapedResults = new String[result.length][];
				index = 0;
				// Example: the row [DB1, S1, S2] becomes [DB1, "S1 S2 "] with a non-breaking space
				// after each schema, and a one-value row [DB1] gets an empty schema cell.
				for (String [] r : result) {
					String s = null;
					String[] newRow =  new String[] {r[0], ""};
					for (String n : r) {
						if (s == null)
							s = n;
						else
							newRow[1] = newRow[1] + n + "\u00a0";
					}
					reshapedResults[index++] = newRow;
				}

				List<String[]> rowData = Arrays.asList(reshapedResults);
				table.setRowData(rowData);
				scrollPanel.add(table);


			}
		});

	}

	/**
	 * Lists unused control database names in a one-column table, or adds a message when there are
	 * none.
	 */
	private void getUnusedControlDatabases() {
		mgr.getService().getUnusedControlDatabases(mgr.getSessionId(), new AsyncCallback<String[]>() {
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Failed to get unused control databases. \n" + caught.getMessage());
			}

			public void onSuccess(String[] result) {
				BusyIndicator.done();
				if (result == null || result.length == 0) {
					rowCount = new HTML("No Unused Control Databases found");
					scrollPanel.add(rowCount);
					return;

				}


				table = new CellTable<String[]>(result.length,  (TableResources) GWT.create(TableResources.class));
				String[] columnNames = new String[] {"Database Name"};

				int index = 0;
				for ( String name : columnNames) {
					TextColumn<String[]> column = new DynamicTextColumn<String[]>(index++) {

						@Override
						public String getValue(String[] object) {
							return object[colIndex];

						}

					};
					table.addColumn(column,name + "\u00a0\u00a0\u00a0");
				}

				table.setWidth("100%");

				// Each name becomes a table row of its own.
				String [] [] rows = new String [result.length][];
				for (int i = 0; i < result.length; i++)
					rows[i] = new String[] {result[i]};

				List<String[]> rowData = Arrays.asList(rows);
				table.setRowData(rowData);
				scrollPanel.add(table);

			}
		});

	}

	/**
	 * Exports metadata for the chosen agent; the success message names the SQ_MDEXPORT table under
	 * the agent's schema.
	 */
	private void exportMetaData(final AgentInfo info) {

		mgr.getService().exportMetadata(info, mgr.getSessionId(), new AsyncCallback<Void>() {
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Failed to export metadata. \n" + caught.getMessage());
			}

			public void onSuccess(Void result) {
				BusyIndicator.done();
				Window.alert("Finished exporting metadata for " + info.getName() + ".\n" + "Metadata is available in " + info.getAgentSchema() + ".SQ_MDEXPORT" );
			}
		});

	}


	/**
	 * Holds a fixed column index so each anonymous getValue override can return object[colIndex]
	 * from the row array.
	 */
	private abstract class DynamicTextColumn<T> extends TextColumn<T>  {

		protected int colIndex;

		public DynamicTextColumn(int col) {
			this.colIndex = col;
		}



	}


}
