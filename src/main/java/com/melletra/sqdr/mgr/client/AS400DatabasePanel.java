/*
 * Provides the first wizard page, which collects the iSeries database name, host, user, password
 * and schema, plus an SSL flag. One key-up handler, shared by every text box, checks that all five
 * text fields hold non-blank text and passes the outcome to the registered WizardStepController's
 * allowNext. The controller field is only set by addWizardStepController, so it must be registered
 * before the user can type; the wizard does this in its constructor. The getters hand out the live
 * widgets, so callers read current values at the moment they ask.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * The Class AS400DatabasePanel.
 */

public class AS400DatabasePanel extends VerticalPanel {

  /** The database text. */
  private TextBox databaseText;
  
  /** The host text. */
  private TextBox hostText;
  
  /** The user text. */
  private TextBox userText;
  
  /** The password text. */
  private PasswordTextBox passwordText;
  
  /** The schema text. */
  private TextBox schemaText;
 
  /** The controller. */
  private WizardStepController controller;
  
  /** The ssl. */
  private CheckBox ssl;
  
  /**
   * Instantiates a new aS400 database panel.
   */
  public AS400DatabasePanel() {
    add(new HTML(SQDRManager.getMessages().addiSeriesDatabaseText()));
    HorizontalPanel hp = new HorizontalPanel();
    hp.setSpacing(10);
    VerticalPanel verticalPanel = new VerticalPanel();
    verticalPanel.setSize("200px", "200px");
    verticalPanel.setStyleName("sq-widget-group");
    VerticalPanel innerPanel = new VerticalPanel();
    // A single shared instance means a keystroke in any field re-evaluates the whole form, not
    // just the field typed in.
    KeyUpHandler keyUpHandler = new AS400KeyUpHandler();
    databaseText = new TextBox();
    databaseText.addKeyUpHandler(keyUpHandler);
    databaseText.setMaxLength(255);
    // Only a style name is added here; the wizard upper-cases the database and schema text itself
    // when it sends them.
    databaseText.addStyleName("upper");
    hostText = new TextBox();
    hostText.addKeyUpHandler(keyUpHandler);
    hostText.setMaxLength(256);
    // The checkbox gets no key-up handler, so toggling SSL never changes whether Next is allowed.
    ssl = new CheckBox();

    Grid grid = new Grid(3, 2);
    innerPanel.add(grid);
    grid.setWidget(0, 0, new Label(SQDRManager.getMessages().databaseText() + ":"));
    grid.setWidget(0, 1, databaseText);
    grid.setWidget(1, 0, new Label(SQDRManager.getMessages().hostText() + ":"));
    grid.setWidget(1, 1, hostText);
    innerPanel.setHorizontalAlignment(ALIGN_RIGHT);
    verticalPanel.add(innerPanel);
    hp.add(verticalPanel);

    verticalPanel = new VerticalPanel();
    verticalPanel.setSize("200px", "200px");
    verticalPanel.setStyleName("sq-widget-group");
    innerPanel = new VerticalPanel();
    userText = new TextBox();
    // User and schema start filled in, but the password starts empty, so the check below keeps
    // Next off until a password is typed.
    userText.setText("QSECOFR");
    userText.addKeyUpHandler(keyUpHandler);
    userText.setMaxLength(255);
    passwordText = new PasswordTextBox();
    passwordText.addKeyUpHandler(keyUpHandler);
    passwordText.setMaxLength(255);
    schemaText = new TextBox();
    schemaText.addStyleName("upper");
    schemaText.setText("SQDR");
    schemaText.addKeyUpHandler(keyUpHandler);
    schemaText.setMaxLength(255);

    // The link is built from the host page base URL plus the query sqdr.option=cert, and opens in
    // a window named "Certificates".
    HTML link = new HTML("<a href=\"" + GWT.getHostPageBaseURL() + "?sqdr.option=cert\" target=\"Certificates\">"
        + SQDRManager.getMessages().certificateLinkText() + "</a>");

    // Five rows are needed because the certificate link sits alone in row 4, under the SSL
    // checkbox, with its label cell left empty.
    grid = new Grid(5, 2);
    innerPanel.add(grid);
    grid.setWidget(0, 0, new Label(SQDRManager.getMessages().userText() + ":"));
    grid.setWidget(0, 1, userText);
    grid.setWidget(1, 0, new Label(SQDRManager.getMessages().passwordText() + ":"));
    grid.setWidget(1, 1, passwordText);
    grid.setWidget(2, 0, new Label(SQDRManager.getMessages().schemaText() + ":"));
    grid.setWidget(2, 1, schemaText);
    grid.setWidget(3, 0, new Label(SQDRManager.getMessages().sslText() + ":"));
    grid.setWidget(3, 1, ssl);
    grid.setWidget(4, 1, link);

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
      if (event.getSource() == databaseText) {
      }

      // Trimming makes whitespace-only input count as blank: a host of "   " keeps Next disabled.
      // The SSL checkbox is not part of this check.
      if (databaseText.getText().trim().length() == 0 || hostText.getText().trim().length() == 0
          || userText.getText().trim().length() == 0 || passwordText.getText().trim().length() == 0
          || schemaText.getText().trim().length() == 0) {
        controller.allowNext(false);
      }
      else {
        controller.allowNext(true);
      }
    }
  }

  /**
   * Adds the wizard step controller.
   * 
   * @param controller the controller
   */
  public void addWizardStepController(WizardStepController controller) {
    // The handler calls this controller without a null check, so this must run before any key-up
    // event fires.
    this.controller = controller;
  }

  /**
   * @return the databaseText
   */
  public TextBox getDatabaseText() {
    return databaseText;
  }

  /**
   * @return the hostText
   */
  public TextBox getHostText() {
    return hostText;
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
   * @return the schemaText
   */
  public TextBox getSchemaText() {
    return schemaText;
  }
  
  /**
   * @return the SSL Value
   */
  public boolean isUseSSL() {
    // Read when the wizard verifies, registers or finishes, so the checkbox state at that moment
    // is what gets sent.
    return ssl.getValue();
  }
}
