/*
 * Builds a GWT screen for running ad hoc SQL. The screen has a masthead and a connection form in
 * the top pane, and the query results in a scrolling pane below. With no session id it first shows
 * a login dialog, stores the returned session, and only then loads the agents; with an existing
 * session it loads them at once. The agent list then fills the connection form. Execute sends the
 * SQL and either the chosen agent or custom connection values to the service, and renders the
 * returned rows as a table or a message.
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
import java.util.List;

public class QueryPanel extends SplitLayoutPanel {

	  /**
	   * Driver class names offered as suggestions in the driver box; users can still type any
	   * other name.
	   */
	  private static final String[] DRIVER_NAMES = {"com.microsoft.sqlserver.jdbc.SQLServerDriver", "com.ibm.db2.jcc.DB2Driver", "com.ibm.as400.access.AS400JDBCDriver", "oracle.jdbc.OracleDriver"};

	  private static final List<String> DRIVERS = Arrays.asList(DRIVER_NAMES);

	  private VerticalPanel upper = new VerticalPanel(); 
	  private MastHead mh; 

	  private SQDRManager mgr;

	  protected FocusWidget sendButton;
	  public ButtonBase nameField;
	  public Button loginButton;
	  private PasswordTextBox ptb;
	  private TextBox utb;
	  private Button helpButton;

	  private SessionContext context;
	  /**
	   * At most one of table and rowCount is in the scroll panel at a time; execute removes
	   * whichever exists before each run.
	   */
	  protected CellTable<String[]> table;
	  protected HTML rowCount;
	  /**
	   * Ordered with type-0 agents first, and index-aligned with agentList, whose extra last entry
	   * is "<Custom>".
	   */
	  protected AgentInfo[] agents;
	  protected ScrollPanel scrollPanel;
	  private ListBox agentList;
	  private RadioButton controlDbButton;
	  private RadioButton sourcelDbButton;
	  private SuggestBox driver;
	  private TextBox url;
	  private TextArea ta;
	  private Button executeButton;

	  public QueryPanel(SQDRManager sqdrManager) {
		  upper.setWidth("100%");
		  upper.getElement().setAttribute("style", "padding:2px;"); 
		  this.mh = new MastHead(sqdrManager);
		  upper.add(this.mh);
		  this.addNorth(upper, 200);
		  this.scrollPanel = new ScrollPanel();
		  this.scrollPanel.getElement().getStyle().setMarginLeft(2, Style.Unit.PX);
		  this.add(this.scrollPanel);
		  this.mgr = sqdrManager;
		  // A null session id means no prior login, so the login dialog is shown; otherwise the
		  // context already held by the manager fills the masthead.
		  if (this.mgr.getSessionId() == null) {
			  final DialogBox dialogBox = new DialogBox();
			  dialogBox.setText("Connect to SQDR Control Center");
			  // if 2.4 then disable animation
			  dialogBox.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));
			  LoginKeyUpHandler enterListener = new LoginKeyUpHandler();
			  ptb = new PasswordTextBox();
			  ptb.addKeyUpHandler(enterListener);
			  utb = new TextBox();
			  utb.addKeyUpHandler(enterListener);
			  helpButton = new Button("Help");
			  helpButton.addClickHandler(new ClickHandler() {
				  public void onClick(ClickEvent event) {
				        Window.open(GWT.getHostPageBaseURL()+"info/index.html#Connecting_to_SQDR_Manager.htm", "sqdrhelp", "");
				  }
			  });
			  loginButton = new Button("Login");
			  loginButton.setEnabled(false);
			  loginButton.getElement().setId("loginButton");
			  // Create a table to layout the content
			  VerticalPanel dialogVPanel = new VerticalPanel();
			  dialogVPanel.addStyleName("dialogVPanel");
			  Grid grid = new Grid(3, 2);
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
			  loginButton.addClickHandler(new ClickHandler() {
				  public void onClick(ClickEvent event) {
			    	  	  // Inputs are disabled while the request runs so it cannot be sent twice;
			    	  	  // on failure the fields are cleared and re-enabled, but Login stays
			    	  	  // disabled until the next key-up sees both fields filled again.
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

			    	            @Override
			    	            public void onSuccess(SessionContext result) {
			    	                context = result;
			    	                mgr.setSessionId(context.getSessionId());
			    	                // Fourteen days in milliseconds: 1000*60*60*24*14 =
			    	                // 1,209,600,000, which still fits in the int arithmetic before
			    	                // widening to long.
			    	                long DURATION = 1000 * 60 * 60 * 24 * 14;
			    	                Date expires = new Date(System.currentTimeMillis() + DURATION);
			    	                SQDRManager.setSessionCookie(context.getSessionId(), expires);
			    	                mh.setUser(context.getUser());
			    	                mh.setServer(context.getServer());
			    	                mh.setVersion(context.getVersion());
			    	                dialogBox.hide();
			    	      		  	  // Runs only after the session id is stored, because
			    	      		  	  // getAgents sends that id with its request.
			    	      		  	  getAgents();
			    	            }
			    	          });			    	  	  
				  }
			  });
			  dialogBox.center();
			  utb.setFocus(true);
		  }
		  else {
			  this.context = this.mgr.getContext();
              this.mh.setUser(context.getUser());
              this.mh.setServer(context.getServer());
			  mh.setVersion(this.context.getVersion());
			  getAgents();
		  }
	  }

	  private class LoginKeyUpHandler implements KeyUpHandler {
		  public void onKeyUp(KeyUpEvent event) {
			  // The button is enabled only while both fields have non-blank text.
			  loginButton.setEnabled(utb.getText().trim().length() != 0 && ptb.getText().trim().length() != 0);
			  
			  // Enter submits only when the button is enabled, so it does nothing while a field is
			  // blank or a login is in progress.
			  if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER
			           && loginButton.isEnabled()) {
				  loginButton.click();
			  }
		  }
	  }

	  private void getAgents() {
		  // Each callback below calls BusyIndicator.done so the indicator is cleared on both
		  // outcomes.
		  BusyIndicator.busy();
		  this.mgr.getService().getAgents(this.mgr.getSessionId(), new AsyncCallback<AgentInfo[]>() {

			  public void onFailure(Throwable caught) {
				  BusyIndicator.done();
				  Window.alert("Request failed. \n" + caught.getMessage());
				  // On failure an empty array still lets the form build, with only the "<Custom>"
				  // entry and the default connection values.
				  agents = new AgentInfo[0];
				  populateQueryPanel();

			  }

			  @Override
			  public void onSuccess(AgentInfo[] result) {
				  BusyIndicator.done();
				  // Stable two-pass partition: type-0 agents first, then the rest, each group in
				  // server order; e.g. types [2,0,1] become [0,2,1].
				  agents = new AgentInfo[result.length];
				  int destIx = 0;
				  // control center agent goes first
				  for (AgentInfo agent : result) {
					  if (agent.getType() == 0) {
						  agents[destIx++] = agent;
					  }
				  }
				  for (AgentInfo agent : result) {
					  if (agent.getType() != 0)
						  agents[destIx++] = agent;
				  }
				  populateQueryPanel();
			  }
		  });
	  }

	  /**
	   * Needs agents to be set, and adds the connection grid and SQL text area under the masthead
	   * in the upper pane. The change handler refers to widgets created later in this method; it
	   * is safe to do so because the handler runs only on user events, after those widgets exist.
	   */
	  protected void populateQueryPanel() {
		  Grid grid = new Grid(3, 5);
    	  agentList = new ListBox();
    	  for (AgentInfo info:agents) {
    		  agentList.addItem(info.getName());
    	  }
    	  agentList.addItem("<Custom>");
    	  final ChangeHandler handler = new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// The last list index is "<Custom>", which has no AgentInfo, so info stays null in
				// that branch.
				AgentInfo info = null;
				if (agentList.getSelectedIndex() != agentList.getItemCount() - 1)
					info = agents[agentList.getSelectedIndex()]; 
				if (agentList.getSelectedIndex() == agentList.getItemCount() - 1) {
					
					  // Custom connection: the radio choice does not apply, and driver, url, user
					  // and password are all typed by hand.
					  controlDbButton.setEnabled(false);
					  sourcelDbButton.setEnabled(false);
					  ptb.setEnabled(true);
					  ptb.setText("");
					  utb.setEnabled(true);
					  driver.getTextBox().setEnabled(true);
					  url.setEnabled(true);
					
				} else if (agentList.getSelectedIndex() == 0) {
					  // Index 0 holds the type-0 agent when one exists; only the control database
					  // can be chosen for it.
					  controlDbButton.setEnabled(true);
					  controlDbButton.setValue(true);
					  sourcelDbButton.setEnabled(false);
					  ptb.setEnabled(false);
					  utb.setEnabled(false);
					  driver.getTextBox().setEnabled(false);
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
					  
				} else {
					
					  controlDbButton.setEnabled(true);
					  sourcelDbButton.setEnabled(true);
					  ptb.setEnabled(false);
					  utb.setEnabled(false);
					  driver.getTextBox().setEnabled(false);
					  url.setEnabled(false);
					  ptb.setText("");
					  // Control Database shows the agent-side connection fields; Source Database
					  // shows the agent's source user, URL and driver.
					  if (!controlDbButton.getValue()) {
						  utb.setText(info.getUser());
						  url.setText(info.getJdbcurl());
						  driver.setText(info.getDriver());
					  } else {
	    				  utb.setText(info.getAgentuser());
	    				  driver.setText(info.getAgentdriver());
	    				  url.setText(info.getAgentjdbcurl());
					  }
					
				}
			}
    	  };
    	  agentList.addChangeHandler(handler);
    	  // The initial field values are set directly below rather than through the handler.
    	  agentList.setSelectedIndex(0);
    	  controlDbButton = new RadioButton("typ", "Control Database");
    	  controlDbButton.setValue(true);
    	  ClickHandler clickHandler = new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// The radio buttons rerun the change handler to refill the fields for the new
				// choice; the handler never reads its event, so null is passed.
				handler.onChange(null);
			}
    		  
    	  };
    	  controlDbButton.addClickHandler(clickHandler);
    	  sourcelDbButton = new RadioButton("typ", "Source Database");
    	  sourcelDbButton.addClickHandler(clickHandler);
    	  ptb = new PasswordTextBox();
    	  utb = new TextBox();
    	  MultiWordSuggestOracle oracle = new MultiWordSuggestOracle();
    	  oracle.addAll(DRIVERS);
    	  driver = new SuggestBox(oracle);
    	  driver.setWidth("200px");
    	  url = new TextBox();
    	  url.setWidth("450px");
    	  // agents[0] is filled with its agent-side values to match the default Control Database
    	  // choice, and the fields are locked as the change handler would lock them.
    	  if (agents.length > 0) {
			  AgentInfo info = agents[0];
			  utb.setText(info.getAgentuser());
			  driver.setText(info.getAgentdriver());
			  url.setText(info.getAgentjdbcurl());
			  ptb.setEnabled(false);
			  utb.setEnabled(false);
			  driver.getTextBox().setEnabled(false);
			  url.setEnabled(false);
    	  }
    	  else {
    		  // With no agents only "<Custom>" exists, so the fields stay editable and start with
    		  // these default connection values.
    		  url.setText("jdbc:db2://127.0.0.1:1527/SQDRPLUS:driverType=4;deferPrepares=false;");
    		  driver.setText("com.ibm.db2.jcc.DB2Driver");
    		  utb.setText("SQDR");
    	  }
    	  // Starts disabled because index 0 is selected at start.
    	  sourcelDbButton.setEnabled(false);
    	  executeButton = new Button("Execute");
    	  executeButton.setEnabled(false);
    	  executeButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				execute();
			}
    	  });
    	  grid.setWidget(0, 0, agentList);
    	  grid.setWidget(1, 0, controlDbButton);
    	  grid.setWidget(2, 0, sourcelDbButton);
    	  grid.setWidget(0, 1, new Label("Driver:"));
    	  grid.setWidget(0, 2, driver);
    	  grid.setWidget(0, 3, new Label("url:"));
    	  grid.setWidget(0, 4, url);
    	  grid.setWidget(1, 1, new Label("Userid:"));
    	  grid.setWidget(1, 2, utb);
    	  grid.setWidget(1, 3, new Label("Password:"));
    	  grid.setWidget(1, 4, ptb);
    	  grid.setWidget(2, 4, executeButton);
    	  upper.add(grid);
    	  this.ta = new TextArea();
    	  this.ta.getElement().setAttribute("style", "padding:2px;"); 
    	  ta.setCharacterWidth(120);
    	  ta.setVisibleLines(3);
    	  // Execute is enabled only while the text area holds non-blank text.
    	  ta.addKeyUpHandler(new KeyUpHandler() {
    		  public void onKeyUp(KeyUpEvent event) {
    			  if (ta.getValue().trim().length() != 0) {
    				  executeButton.setEnabled(true);
    			  } else {
    				  executeButton.setEnabled(false);
    			  }
    		  }
    	  });
    	  upper.add(ta);
	  }

	  /**
	   * Sends either the selected agent, with null driver, url, user and password, or a null agent
	   * with the typed custom values. The control-database flag is sent in both cases. The result
	   * is rendered into the scroll panel.
	   */
	  private void execute() {
		// remove current table
		if (this.table != null) {
			this.scrollPanel.remove(table);
			this.table = null;
		}
		if (this.rowCount != null) {
			this.scrollPanel.remove(this.rowCount);
			this.rowCount = null;
		}
		BusyIndicator.busy();
		AgentInfo info = null;
		String driver = null;
		String url = null;;
		String user = null;
		String pwd = null;
		// A non-blank selection runs just that part of the text; otherwise the whole text area is
		// sent.
		String sql = ta.getSelectedText();
		if (sql == null || sql.trim().length() == 0) {
			sql = ta.getValue();
		}
		if (agentList.getSelectedIndex() != agentList.getItemCount() - 1)
			info = this.agents[agentList.getSelectedIndex()];
		else {
			driver = this.driver.getValue();
			url = this.url.getValue();
			user = this.utb.getValue();
			pwd = this.ptb.getValue();
		}
		this.mgr.getService().runQuery(info, this.controlDbButton.getValue(), this.mgr.getSessionId(), driver, url, user, pwd, sql, new AsyncCallback<String[][]>() {
			
			  public void onFailure(Throwable caught) {
				  BusyIndicator.done();
				  Window.alert("Failed to execute. \n" + caught.getMessage());
			  }

			  @Override
			  public void onSuccess(String[][] result) {
				  BusyIndicator.done();
				  // A two-row result whose header row is null carries a single message in
				  // result[1][0], which is shown as HTML instead of a table.
				  if (result.length == 2 && result[0] == null) {
					  rowCount = new HTML(result[1][0]);
					  scrollPanel.add(rowCount);
					  return;
				  }
				  // The page size is the number of data rows, so all rows show on one page; e.g. a
				  // header plus 25 rows gives result.length 26 and a page size of 25.
				  table = new CellTable<String[]>(result.length-1, (TableResources) GWT.create(TableResources.class));
				  String[] columnNames = result[0];
				  int index = 0;
				  for (String name : columnNames) {
					  // index++ gives each column its own array slot: 0, 1, 2 and so on, matching
					  // the header order.
					  TextColumn<String[]> column = new DynamicTextColumn<String[]>(index++) {
						// This method is called when the column needs to be
						// rendered.
							@Override
							public String getValue(String[] object) {
								return object[colIndex];
							}
						};
					  // Three non-breaking spaces are added after each header name to widen the
					  // header.
					  table.addColumn(column, name + "\u00a0\u00a0\u00a0");
				  }
				  table.setWidth("100%");
				  // subList(1, length) skips the header row, so only data rows reach the table.
				  List<String[]> rowData = Arrays.asList(result).subList(1, result.length);
				  table.setRowData(rowData);
				  scrollPanel.add(table);
			  }
		  });
	}

	/**
	 * Holds a fixed column index so that each anonymous column subclass reads its own position
	 * from a row array.
	 */
	private abstract class DynamicTextColumn<T> extends TextColumn<T> {
		protected int colIndex;

		public DynamicTextColumn(int colIndex) {
			this.colIndex = colIndex;
		}
	}

  }
