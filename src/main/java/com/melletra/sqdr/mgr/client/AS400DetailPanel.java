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

/**
 * The Class AS400DetailPanel.
 */
public class AS400DetailPanel extends VerticalPanel {

  /** The udb staging. */
  private CheckBox udbStaging;
  
  /** The port text. */
  private TextBox portText;
  
  /** The user text. */
  private TextBox userText;
  
  /** The password text. */
  private PasswordTextBox passwordText;
  
  /** The sqdr user text. */
  private TextBox sqdrUserText;
  
  /** The sqdr password text. */
  private PasswordTextBox sqdrPasswordText;
  
  /** The sqdr admin user text. */
  private TextBox sqdrAdminUserText;
  
  /** The sqdr admin password text. */
  private PasswordTextBox sqdrAdminPasswordText;
  
  /** The controller. */
  private WizardStepController controller;
  
  /** The control db list. */
  private ListBox controlDbList;
  
  /** The db array. */
  private String[] dbArray;

  /**
   * Instantiates a new aS400 detail panel.
   */
  public AS400DetailPanel() {
    add(new HTML(SQDRManager.getMessages().addiSeriesDatabaseText()));
    HorizontalPanel hp = new HorizontalPanel();
    hp.setSpacing(10);
    VerticalPanel verticalPanel = new VerticalPanel();
    verticalPanel.setSize("200px", "200px");
    verticalPanel.setStyleName("sq-widget-group");
    VerticalPanel innerPanel = new VerticalPanel();
    KeyUpHandler keyUpHandler = new AS400KeyUpHandler();
    // NumericBox is used as a TextBox; the port is kept as text and limited to 5 characters.
    portText = new NumericBox();
    portText.addKeyUpHandler(keyUpHandler);
    portText.setMaxLength(5);
    portText.setValue("50000");
    udbStaging = new CheckBox();
    udbStaging.setValue(true);

    userText = new TextBox();
    userText.addKeyUpHandler(keyUpHandler);
    userText.setMaxLength(255);
    userText.setTitle("Enter the userid used to connect to the local DB2/UDB database that will be used as control/staging database.");
    passwordText = new PasswordTextBox();
    passwordText.addKeyUpHandler(keyUpHandler);
    passwordText.setMaxLength(255);
    controlDbList = new ListBox();
    // Index 0 is always the "new control DB" entry; a selected index of 0 or less means no
    // existing database was chosen.
    controlDbList.addItem("<New Control DB>");

    final Grid grid = new Grid(5, 2);

    // The lookup is asynchronous, so the grid is laid out below before the result arrives; row 1
    // stays empty unless existing databases are returned.
    BusyIndicator.busy();
    SQDRManager.getManager().getService().getExistingControlDatabases(SQDRManager.getManager().getSessionId(),
        new AsyncCallback<String[]>() {

          @Override
          public void onFailure(Throwable caught) {
            // On failure the list keeps just the "new" entry and stays hidden.
            BusyIndicator.done();
            Window.alert("Request failed. \n" + caught.getMessage());
          }

          @Override
          public void onSuccess(String[] result) {
            dbArray = result;
            if (dbArray != null && dbArray.length > 0) {
              for (String db : dbArray) {
                controlDbList.addItem(db);
              }
              grid.setWidget(1, 0, new Label(SQDRManager.getMessages().controlDbText() + ":"));
              grid.setWidget(1, 1, controlDbList);
              controlDbList.addChangeHandler(new ChangeHandler() {

                @Override
                public void onChange(ChangeEvent event) {
                  // Choosing an existing control database disables the local connection fields,
                  // and choosing "new" enables them again while staging is checked.
                  boolean on = udbStaging.getValue() && controlDbList.getSelectedIndex() <= 0;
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
    grid.setWidget(0, 0, new Label("Stage to local DB2 database:"));
    grid.setWidget(0, 1, udbStaging);
    grid.setWidget(2, 0, new Label(SQDRManager.getMessages().portText() + ":"));
    grid.setWidget(2, 1, portText);
    grid.setWidget(3, 0, new Label(SQDRManager.getMessages().userText() + ":"));
    grid.setWidget(3, 1, userText);
    grid.setWidget(4, 0, new Label(SQDRManager.getMessages().passwordText() + ":"));
    grid.setWidget(4, 1, passwordText);
    innerPanel.setHorizontalAlignment(ALIGN_RIGHT);
    verticalPanel.add(innerPanel);
    hp.add(verticalPanel);

    verticalPanel = new VerticalPanel();
    verticalPanel.setSize("200px", "200px");
    verticalPanel.setStyleName("sq-widget-group");
    innerPanel = new VerticalPanel();
    sqdrUserText = new TextBox();
    sqdrUserText.addKeyUpHandler(keyUpHandler);
    sqdrUserText.setMaxLength(255);
    // Disabled because the wizard fills this field from the first step's schema value.
    sqdrUserText.setEnabled(false);
    sqdrUserText.setTitle("This is the userid that will be used by the SQDRPlus agent to connect to the iSeries system. The user-profile will be created if it does not exist.");
    sqdrPasswordText = new PasswordTextBox();
    sqdrPasswordText.addKeyUpHandler(keyUpHandler);
    sqdrPasswordText.setMaxLength(255);
    sqdrAdminUserText = new TextBox();
    sqdrAdminUserText.addKeyUpHandler(keyUpHandler);
    sqdrAdminUserText.setMaxLength(255);
    sqdrAdminUserText.setTitle("Enter the privileged userid that will be used by the SQDRPlus agent to read journal entries on the iSeries system. The user-profile will be created if it does not exist.");
    sqdrAdminPasswordText = new PasswordTextBox();
    sqdrAdminPasswordText.addKeyUpHandler(keyUpHandler);
    sqdrAdminPasswordText.setMaxLength(255);

    Grid grid2 = new Grid(4, 2);
    innerPanel.add(grid2);
    grid2.setWidget(0, 0, new Label("Agent User:"));
    grid2.setWidget(0, 1, sqdrUserText);
    grid2.setWidget(1, 0, new Label("Agent " + SQDRManager.getMessages().passwordText() + ":"));
    grid2.setWidget(1, 1, sqdrPasswordText);
    grid2.setWidget(2, 0, new Label("Privileged Owner:"));
    grid2.setWidget(2, 1, sqdrAdminUserText);
    grid2.setWidget(3, 0, new Label("Privileged " + SQDRManager.getMessages().passwordText() + ":"));
    grid2.setWidget(3, 1, sqdrAdminPasswordText);

    udbStaging.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        boolean enabled = udbStaging.getValue();
        // Toggling staging swaps the port: checking it turns 1527 into 50000, and every other
        // case, including unchecking, sets 1527.
        if (enabled && portText.getValue().equals("1527")) {
          portText.setValue("50000");
        }
        else {
          portText.setValue("1527");
        }
        // The local connection fields stay off while an existing control database is selected.
        enabled = enabled && controlDbList.getSelectedIndex() <= 0;
        portText.setEnabled(enabled);
        userText.setEnabled(enabled);
        passwordText.setEnabled(enabled);
        keyUpHandler.onKeyUp(null);
      }
    });

    innerPanel.setHorizontalAlignment(ALIGN_RIGHT);
    verticalPanel.add(innerPanel);
    hp.add(verticalPanel);

    add(hp);
  }

  /**
   * The Class AS400KeyUpHandler.
   */
  private class AS400KeyUpHandler implements KeyUpHandler {

    /* (non-Javadoc)
     * @see com.google.gwt.event.dom.client.KeyUpHandler#onKeyUp(com.google.gwt.event.dom.client.KeyUpEvent)
     */
    @Override
    public void onKeyUp(KeyUpEvent event) {
      // && binds tighter than ||, so the local connection fields count only when staging is on and
      // no existing control DB is selected; the four agent and privileged fields are always
      // required.
      if (udbStaging.getValue() && controlDbList.getSelectedIndex() <= 0
          && (userText.getText().trim().length() == 0 || passwordText.getText().trim().length() == 0 || portText
              .getText().trim().length() == 0)
          || sqdrUserText.getText().trim().length() == 0 || sqdrPasswordText.getText().trim().length() == 0
          || sqdrAdminUserText.getText().trim().length() == 0
          || sqdrAdminPasswordText.getText().trim().length() == 0) {
        controller.allowNext(false);
        // Finish follows Next here, so clearing a field on this step also turns Finish off.
        controller.allowFinish(false);
      }
      else {
        controller.allowNext(true);
        controller.allowFinish(true);
      }
    }
  }

  /**
   * Adds the wizard step controller.
   * 
   * @param controller the controller
   */
  public void addWizardStepController(WizardStepController controller) {
    this.controller = controller;
  }

  /**
   * Gets the user text.
   * 
   * @return the userText
   */
  public TextBox getUserText() {
    return userText;
  }

  /**
   * Gets the password text.
   * 
   * @return the passwordText
   */
  public PasswordTextBox getPasswordText() {
    return passwordText;
  }

  /**
   * Gets the sqdr user text.
   * 
   * @return the sqdrUserText
   */
  public TextBox getSqdrUserText() {
    return sqdrUserText;
  }

  /**
   * Sets the sqdr user text.
   * 
   * @param sqdrUserText the sqdrUserText to set
   */
  public void setSqdrUserText(String sqdrUserText) {
    this.sqdrUserText.setValue(sqdrUserText);
  }

  /**
   * Gets the udb staging.
   * 
   * @return the udb staging
   */
  public CheckBox getUdbStaging() {
    return udbStaging;
  }

  /**
   * Gets the port text.
   * 
   * @return the port text
   */
  public TextBox getPortText() {
    return portText;
  }

  /**
   * Gets the sqdr password text.
   * 
   * @return the sqdrPasswordText
   */
  public PasswordTextBox getSqdrPasswordText() {
    return sqdrPasswordText;
  }

  /**
   * Gets the sqdr admin user text.
   * 
   * @return the sqdrAdminUserText
   */
  public TextBox getSqdrAdminUserText() {
    return sqdrAdminUserText;
  }

  /**
   * Gets the sqdr admin password text.
   * 
   * @return the sqdrAdminPasswordText
   */
  public PasswordTextBox getSqdrAdminPasswordText() {
    return sqdrAdminPasswordText;
  }

  /**
   * Gets the control db.
   * 
   * @return the control db
   */
  public String getControlDb() {
    // null means a new control database; the wizard uses that to decide whether to send a
    // controlDB property.
    if (controlDbList.getSelectedIndex() > 0) {
      return controlDbList.getSelectedItemText();
    }
    else {
      return null;
    }
  }

}
