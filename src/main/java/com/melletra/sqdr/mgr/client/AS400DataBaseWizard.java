/*
 * Builds a three-step GWT wizard that adds an iSeries database agent. The steps are a database
 * connection panel, a control-database and authentication panel, and an agent panel. Each panel
 * reports field completeness back through the WizardStepController callbacks, allowNext and
 * allowFinish, which switch the base wizard's buttons. On leaving step 0 the connection is
 * verified by RPC, which either continues the wizard or offers to register an already installed
 * remote agent instead. On Finish the fields of all three panels are gathered into a single
 * addLocalAS400Agent RPC, and a successful call hides the dialog.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collections;
import java.util.Vector;

/**
 * The Class AS400DataBaseWizard.
 */
public class AS400DataBaseWizard extends Wizard implements WizardStepController {

  /** The Constant STEP_TITLE. */
  private static final String[] STEP_TITLE = new String[] {
      "Add iSeries Database Agent Wizard - Enter Database Information",
      "Add iSeries Database Agent Wizard - Control Database and Agent Authentication",
      "Add iSeries Database Agent Wizard - Logging and Diagnostics" };

  /** The step widgets. */
  private static Widget[] stepWidgets;

  /** The can finish. */
  private boolean canFinish;

  /** The step status. */
  private Integer[] stepStatus = new Integer[STEP_TITLE.length];

  /** The dbp. */
  private AS400DatabasePanel dbp;

  /** The detail panel. */
  private AS400DetailPanel detailPanel;

  /** The agent panel. */
  private AgentPanel agentPanel;

  /** The verify result. */
  protected int verifyResult;

  /**
   * Instantiates a new aS400 data base wizard.
   */
  public AS400DataBaseWizard() {
    // Show wizard with 3 steps. Width will be 650 pixels.
    super(STEP_TITLE.length, initWidgets(), "650px");
    setText(STEP_TITLE[0]);
    // initWidgets() ran as the super argument before this body, so stepWidgets is already filled;
    // these casts depend on its fixed order of 0 database panel, 1 detail panel, 2 agent panel.
    dbp = (AS400DatabasePanel) stepWidgets[0];
    dbp.addWizardStepController(this);
    detailPanel = (AS400DetailPanel) stepWidgets[1];
    detailPanel.addWizardStepController(this);
    agentPanel = (AgentPanel) stepWidgets[2];
    agentPanel.addWizardStepController(this);
    // Resets canFinish as well as the button, so getStepWidget can later turn Finish on exactly
    // once when the last step is reached.
    allowFinish(false);
    // Next stays off until the panel finds its fields filled.
    enableNext(false);
  }

  /**
   * Inits the widgets.
   * 
   * @return the widget
   */
  private static Widget initWidgets() {
    // The array is static, so every new wizard refills it with fresh panels; only the first panel
    // is returned because the base constructor is handed just the opening widget.
    stepWidgets = new Widget[STEP_TITLE.length];
    stepWidgets[0] = new AS400DatabasePanel();
    stepWidgets[1] = new AS400DetailPanel();
    stepWidgets[2] = new AgentPanel();

    return stepWidgets[0];
  }

  /* (non-Javadoc)
   * @see com.melletra.sqdr.mgr.client.Wizard#getStepWidget(int)
   */
  @Override
  protected Widget getStepWidget(int step) {
    // step > 1 means the last step (index 2). canFinish keeps this from repeating, and the detail
    // panel's allowFinish(false) can clear it again.
    if (!canFinish && step > 1) {
      canFinish = true;
      enableFinish(true);
    }

    if (step > 0) {
      // Copies the schema into the detail panel's agent user box, which is disabled there, so this
      // copy is its only source; schema "SQDR" gives agent user "SQDR". It runs on every step
      // after the first, so a changed schema is always picked up.
      detailPanel.setSqdrUserText(dbp.getSchemaText().getValue());
    }
    setText(STEP_TITLE[step]);
    return stepWidgets[step];
  }

  /* (non-Javadoc)
   * @see com.melletra.sqdr.mgr.client.WizardStepController#allowFinish(boolean)
   */
  public void allowFinish(boolean enabled) {
    canFinish = enabled;
    enableFinish(enabled);
  }

  /* (non-Javadoc)
   * @see com.melletra.sqdr.mgr.client.WizardStepController#allowNext(boolean)
   */
  public void allowNext(boolean enabled) {
    enableNext(enabled);
  }

  /* (non-Javadoc)
   * @see com.melletra.sqdr.mgr.client.Wizard#onNext()
   */
  @Override
  public void onNext() {
    // Only leaving step 0 needs a server check; moveToNext runs from the callback, so the wizard
    // stays on step 0 until the reply arrives.
    if (currentStep == 0) {
      BusyIndicator.busy();
      SQDRManager.getManager().getService().verifyAS400ConnectionInfo(
          dbp.getDatabaseText().getText().toUpperCase(), dbp.getHostText().getText(),
          dbp.getSchemaText().getText().toUpperCase(), dbp.getUserText().getText(),
          dbp.getPasswordText().getText(), dbp.isUseSSL(), new AsyncCallback<Integer>() {

            @Override
            public void onFailure(Throwable caught) {
              BusyIndicator.done();
              Window.alert("Request failed. \n" + caught.getMessage());
              cancel();
            }

            @Override
            public void onSuccess(Integer result) {
              BusyIndicator.done();
              // An existing remote agent turns the wizard into a remote registration: declining
              // cancels it, and accepting registers the agent and hides the dialog without
              // visiting the later steps.
              if (result == DatabaseAgent.REMOTE_AGENT_INSTALLED) {
                boolean goAhead = Window.confirm("A remote SQDR Capture Agent is already installed in "
                    + "the specified collection, do you want to manage it remotely?");
                if (!goAhead) {
                  cancel();
                }
                else {
                  BusyIndicator.busy();
                  // This call reuses the connection fields from step 0, with database and schema
                  // upper-cased as in the verify call.
                  SQDRManager.getManager().getService().registerRemoteAgent(
                      -1,
                      SQDRManager.getManager().getSessionId(),
                      dbp.getDatabaseText().getText().toUpperCase(),
                      dbp.getHostText().getText(),
                      null,
                      dbp.getSchemaText().getText().toUpperCase(),
                      dbp.getUserText().getText(),
                      dbp.getPasswordText().getText(),
                      dbp.isUseSSL(),
                      new AsyncCallback<Void>() {

                        @Override
                        public void onFailure(Throwable caught) {
                          BusyIndicator.done();
                          Window.alert("Request failed. \n" + caught.getMessage());
                        }

                        @Override
                        public void onSuccess(Void result) {
                          BusyIndicator.done();
                          hide();
                        }
                      });
                }
              }
              else {
                // Any other result is stored as step 0's status and the wizard advances.
                stepStatus[0] = result;
                moveToNext();
              }
            }
          });
    }
    else {
      // Steps after the first advance at once, since their panels already gate Next.
      moveToNext();
    }
  }

  /* (non-Javadoc)
   * @see com.melletra.sqdr.mgr.client.Wizard#onFinish()
   */
  @Override
  public void onFinish() {
    BusyIndicator.busy();
    String[] properties = agentPanel.getProperties();
    boolean useExistingControlDb = detailPanel.getControlDb() != null;
    // The property array is copied only when an extra pair must be appended. For example,
    // ["a","b"] with SSL on and control DB "CTL" becomes
    // ["a","b","useSSL","true","controlDB","CTL"].
    if (dbp.isUseSSL() || useExistingControlDb) {
      Vector<String> newProps = new Vector<String>();
      Collections.addAll(newProps, properties);
      if (dbp.isUseSSL()) {
        newProps.add("useSSL");
        newProps.add("true");
      }

      if (useExistingControlDb) {
        newProps.add("controlDB");
        newProps.add(detailPanel.getControlDb());
      }

      // The empty template only fixes the element type; toArray allocates an array of the right
      // size.
      String[] template = new String[0];
      properties = newProps.toArray(template);
    }

    // Database, schema, iSeries user and the agent user names are upper-cased before sending. The
    // staging checkbox is sent as 3 when checked and 0 otherwise.
    SQDRManager.getManager().getService().addLocalAS400Agent(
        SQDRManager.getManager().getSessionId(),
        dbp.getDatabaseText().getText().toUpperCase(), dbp.getHostText().getText(), null,
        dbp.getSchemaText().getText().toUpperCase(), dbp.getUserText().getText().toUpperCase(),
        dbp.getPasswordText().getText(), detailPanel.getUdbStaging().getValue() ? 3 : 0,
        detailPanel.getUserText().getText(), detailPanel.getPasswordText().getText(),
        detailPanel.getPortText().getText(), detailPanel.getSqdrUserText().getText().toUpperCase(),
        detailPanel.getSqdrPasswordText().getText(),
        detailPanel.getSqdrAdminUserText().getText().toUpperCase(),
        detailPanel.getSqdrAdminPasswordText().getText(), properties,
        new AsyncCallback<Void>() {

          @Override
          public void onFailure(Throwable caught) {
            BusyIndicator.done();
            Window.alert("Request failed. \n" + caught.getMessage());
          }

          @Override
          public void onSuccess(Void result) {
            BusyIndicator.done();
            hide();
          }
        });
  }
}
