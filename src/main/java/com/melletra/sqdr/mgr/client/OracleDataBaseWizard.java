/*
 * Runs a three-step dialog that adds an Oracle database agent: database information, then control
 * database and agent authentication, then logging and diagnostics. The step panels are built in
 * initWidgets and report back through the WizardStepController methods, which turn the Next and
 * Finish buttons on and off. Leaving the first step verifies the connection on the server. The
 * result either prefills the second step and advances, or offers to register an agent already
 * installed in the schema and close the dialog. onFinish gathers the entered values and agent
 * properties into one server call that creates the agent.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.Vector;

public class OracleDataBaseWizard extends Wizard implements WizardStepController {

  private final static String STEP_TITLE[] = {
    "Add Oracle Database Agent Wizard - Enter Database Information",
    "Add Oracle Database Agent Wizard - Control Database and Agent Authentication",
    "Add Oracle Database Agent Wizard - Logging and Diagnostics"};

  /**
   * Static because it is filled from the argument to super, before instance fields can be used;
   * each new wizard replaces the array.
   */
  private static Widget stepWidgets[];
  private boolean canFinish;
  /**
   * Only the first entry is ever set, to the install state returned by verification.
   */
  private Integer[] stepStatus = new Integer[STEP_TITLE.length];
  
  private AgentPanel agentPanel;
  private OracleDatabasePanel dbp;
  private OracleDetailPanel detailPanel;
  
  public OracleDataBaseWizard() {
    // initWidgets runs before the superclass constructor and hands it the first step's panel; the
    // casts below rely on the order in which initWidgets fills the array.
    super(3, initWidgets(), "650px");
    setText(STEP_TITLE[0]);
    
    dbp = (OracleDatabasePanel) stepWidgets[0];
    dbp.addWizardStepController(this);
    detailPanel = (OracleDetailPanel) stepWidgets[1];
    detailPanel.addWizardStepController(this);
    agentPanel = (AgentPanel) stepWidgets[2];
    agentPanel.addWizardStepController(this);
    
    canFinish = false;
    // Next stays disabled until the first panel enables it through allowNext.
    enableNext(false);
  }

  private static Widget initWidgets() {
    stepWidgets = new Widget[3];
    stepWidgets[0] = getOracleDatabasePanel();
    stepWidgets[1] = new OracleDetailPanel();
    stepWidgets[2] = new AgentPanel();
    return stepWidgets[0];
  }

  private static Widget getOracleDatabasePanel() {
    return new OracleDatabasePanel();
  }

  @Override
  protected Widget getStepWidget(int step) {
    // Showing any step past the first enables Finish once; a panel can still turn it off again
    // through allowFinish.
    if (!canFinish && step > 0) {
      canFinish = true;
      enableFinish(true);
    }
    setText(STEP_TITLE[step]);
    return stepWidgets[step];
  }

  @Override
  public void allowFinish(boolean enabled) {
    canFinish = enabled;
    enableFinish(enabled);

  }

  @Override
  public void allowNext(boolean enabled) {
    enableNext(enabled);
  }

  @Override
  public void onNext() {
    if (currentStep == 0) {
      BusyIndicator.busy();
      SQDRManager.getManager().getService().verifyOracleConnectionInfo(SQDRManager.getManager().getSessionId(),
          dbp.getDatabaseText().getText(), 
          dbp.isServiceName(),
          dbp.getHostText().getText(), 
          dbp.getPortText().getText(),
          dbp.getSchemaText().getText().toUpperCase(),
          dbp.getUserText().getText(), 
          dbp.getPasswordText().getText(), 
          new AsyncCallback<OracleInfo[]>() {
            public void onFailure(Throwable caught) {
              BusyIndicator.done();
              Window.alert("Request failed. \n" + caught.getMessage());
            }

            @Override
            public void onSuccess(OracleInfo[] result) {
              BusyIndicator.done();

              // An empty result matches neither branch, so the wizard stays on the first step.
              // Otherwise the first entry decides: any install state other than
              // REMOTE_AGENT_INSTALLED prefills the next step, while that state offers remote
              // management instead.
              if (result.length > 0 && result[0].getInstallState() != DatabaseAgent.REMOTE_AGENT_INSTALLED) { 
                detailPanel.getSqdrUserText().setEnabled(true);
                detailPanel.getSqdrPasswordText().setEnabled(true);

                detailPanel.setOracleInfo(result);
                stepStatus[0] = result[0].getInstallState();
                // With type 0, the SQDR user defaults to the upper-cased schema only if it is
                // still empty. With any other type, the server's schema replaces the entered one
                // and the user field is locked to it; when root credentials are available, the
                // password is filled and locked as well.
                if (result[0].getType() == 0 && detailPanel.getSqdrUserText().getText().trim().length() == 0) {
                  detailPanel.getSqdrUserText().setText(dbp.getSchemaText().getText().toUpperCase());
                } else if (result[0].getType() != 0) {
                  dbp.getSchemaText().setText(result[0].getSchema());
                  detailPanel.getSqdrUserText().setText(dbp.getSchemaText().getText().toUpperCase());
                  detailPanel.getSqdrUserText().setEnabled(false);
                  if (result[0].isHaveRootCredentials()) {
                    detailPanel.getSqdrPasswordText().setValue(result[0].getPwd());
                    detailPanel.getSqdrPasswordText().setEnabled(false);
                  }
                }

                moveToNext();
              } else if (result.length > 0) {
                boolean goAhead = Window
                    .confirm("A remote SQDR Capture Agent is already installed in the specified schema, do you want to manage it remotely?");
                // Declining closes the wizard through cancel; accepting registers the agent with
                // the same connection values and closes the wizard on success.
                if (!goAhead)
                  cancel();
                else {
                  BusyIndicator.busy();
                  SQDRManager
                      .getManager()
                      .getService()
                      .registerRemoteAgent(-6,SQDRManager.getManager().getSessionId(),
                          dbp.getDatabaseText().getText(), dbp.getHostText().getText(),
                          dbp.getPortText().getText(),
                          dbp.getSchemaText().getText().toUpperCase(), dbp.getUserText().getText(),
                          dbp.getPasswordText().getText(),
                          false, new AsyncCallback<Void>() {

                            @Override
                            public void onFailure(Throwable caught) {
                              BusyIndicator.done();
                              Window.alert("Request failed. \n" + caught.getMessage());
                              cancel();
                            }

                            @Override
                            public void onSuccess(Void result) {
                              BusyIndicator.done();
                              hide();
                            }

                          });
                }
              }
            }
          });
    } else {
      // Later steps advance without a server check.
      moveToNext();
    }
  }

  @Override
  public void onFinish() {
    BusyIndicator.busy();
    String[] properties = agentPanel.getProperties();

    // Properties are name and value pairs in alternating positions, e.g. "xstream" followed by
    // "true", so each add below comes in twos.
    Vector<String> newProps = new Vector<String>();
    for (String prop : properties)
      newProps.add(prop);

    // The controlDB pair is sent only when the detail panel names a control database.
    boolean useExistingControlDb = detailPanel.getControlDb() != null;
    if (useExistingControlDb && useExistingControlDb) {
      newProps.add("controlDB");
      newProps.add(detailPanel.getControlDb());
    }
    newProps.add("xstream");
    newProps.add(detailPanel.getxStream().getValue().toString());
    newProps.add("xstreamServer");
    newProps.add(detailPanel.getxStreamNameText().getValue());
    newProps.add("xstreamUser");
    newProps.add(detailPanel.getxStreamUserText().getValue());
    newProps.add("xstreamPassword");
    newProps.add(detailPanel.getxStreamPasswordText().getValue());
    newProps.add("xstreamFilter");
    newProps.add("false");
    
    // An empty template makes toArray allocate a String array of the vector's size.
    String[] template = {};
    properties = newProps.toArray(template);
    

    
    // The schema is upper-cased here as in the verification call, so both requests name the same
    // schema. On failure the wizard is cancelled after the alert; on success it is hidden.
    SQDRManager.getManager().getService().addLocalOracleAgent(SQDRManager
        .getManager().getSessionId(), dbp.getDatabaseText().getText(), dbp.isServiceName(),
        dbp.getHostText().getText(), 
        dbp.getPortText().getText(), dbp.getSchemaText().getText().toUpperCase(),
        dbp.getUserText().getText(), dbp.getPasswordText().getText(),
        3, detailPanel.getUserText().getText(), detailPanel.getPasswordText().getText(),
        detailPanel.getPortText().getText(),
        detailPanel.getSqdrUserText().getText(), detailPanel.getSqdrPasswordText().getText(),
        properties, detailPanel.getSelectedDb(),detailPanel.getParentDb(), new AsyncCallback<Void>() {
          public void onFailure(Throwable caught) {
            BusyIndicator.done();
            Window.alert("Request failed. \n" + caught.getMessage());
            cancel();
          }

          @Override
          public void onSuccess(Void result) {
            BusyIndicator.done();
            hide();
          }
        });
  }


}
