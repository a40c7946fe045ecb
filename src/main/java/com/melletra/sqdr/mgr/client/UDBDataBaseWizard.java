/*
 * Drives a three-step dialog for adding a DB2/UDB database agent: the first panel collects
 * connection details, the second the control and staging choice, the third agent properties. Each
 * panel calls back into the wizard through allowNext and allowFinish, which toggle the wizard's
 * buttons. Leaving step 0 first verifies the connection on the server, then either advances or,
 * when a remote agent already exists, offers to register that agent instead. Finishing merges
 * values from all three panels into one addLocalAgent request.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collections;
import java.util.Vector;

public class UDBDataBaseWizard extends Wizard implements WizardStepController {
	
	/**
	 * Indexed by step number, so it must hold one title per entry in stepWidgets; getStepWidget
	 * reads both with the same index.
	 */
	private static final String[] STEP_TITLE = new String[] {
			"Add DB2/UDB Database Agent Wizard - Enter Database Information",
			"Add DB2/UDB Database Agent Wizard - Control and Staging Database",
			"Add DB2/UDB Database Agent Wizard - Logging and Diagnostics"
		};
	/**
	 * Static because initWidgets fills it while the super constructor call is being evaluated,
	 * before instance fields exist; each new wizard replaces the shared array, and the casts that
	 * follow read the panels just built.
	 */
	private static Widget[] stepWidgets;
	/**
	 * Set on the first move past step 0 or by a panel through allowFinish; it gates the one-time
	 * Finish enabling in getStepWidget.
	 */
	private boolean canFinish;
	/**
	 * Only slot 0 is written, with the verification result from onNext.
	 */
	private Integer[] stepStatus = new Integer[STEP_TITLE.length];
	
	private AgentPanel agentPanel;
	private UDBDatabasePanel dbp;
	private UdbDetailPanel detailPanel;
	
	public UDBDataBaseWizard() {
		super(3, initWidgets(), "650px");
		setText(STEP_TITLE[0]);
		
		// The casts rely on the order in initWidgets: index 0 database panel, 1 detail panel, 2
		// agent panel; each registers this wizard so its handlers can toggle the buttons.
		dbp = (UDBDatabasePanel) stepWidgets[0];
		dbp.addWizardStepController(this);
		detailPanel = (UdbDetailPanel)stepWidgets[1];
		detailPanel.addWizardStepController(this);
		agentPanel = (AgentPanel)stepWidgets[2];
		agentPanel.addWizardStepController(this);
		
		canFinish = false;
		// Next starts off; the database panel's key handler turns it on once every required field
		// is filled.
		enableNext(false);

	}
	
	/**
	 * Returns the first panel, which the superclass receives as its starting widget, and keeps all
	 * three in stepWidgets for later lookup.
	 */
	private static Widget initWidgets() {
		stepWidgets = new Widget[3];
		stepWidgets[0] = getUDBDatabasePanel();
		stepWidgets[1] = new UdbDetailPanel();
		stepWidgets[2] = new AgentPanel();
		return stepWidgets[0];
	}

	private static Widget getUDBDatabasePanel() {
		return new UDBDatabasePanel();
	}
	

	@Override
	protected Widget getStepWidget(int step) {
		
		// Any step past 0 turns Finish on once; if a panel later calls allowFinish(false), the
		// flag is cleared, so the next step change enables Finish again.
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
		// Step 0 advances only from inside the success callback, so nothing moves while the call
		// is pending or after a failure.
		if (currentStep == 0) {
			BusyIndicator.busy();
			SQDRManager.getManager().getService().verifyUDBConnectionInfo(
					dbp.getDatabaseText().getText().toUpperCase(),
					dbp.getHostText().getText(),
					dbp.getPortText().getText(),
					dbp.getSchemaText().getText().toUpperCase(),
					dbp.getUserText().getText(),
					dbp.getPasswordText().getText(),
					dbp.isUseSSL(),
					new AsyncCallback<Integer>() {
						public void onFailure(Throwable caught) {
							BusyIndicator.done();
							Window.alert("Request failed. \n" + caught.getMessage());
						}

						public void onSuccess(Integer result) {
							BusyIndicator.done();
							// Any other result is stored and the wizard advances; this case leaves
							// the wizard instead of moving on.
							if (result == DatabaseAgent.REMOTE_AGENT_INSTALLED) {
								// this is still acceptable, ask if we want to register the existing agent
								boolean goAhead = Window.confirm(
									"A remote SQDR Capture Agent is already installed in the specified collection, "+
									"do you want to manage it remotely?"
								);
								// Declining cancels the whole wizard, not just this step.
								if (!goAhead) {
									cancel();
									return;
								}
								BusyIndicator.busy();
								// Sends the same upper-cased database and schema values as the
								// check above, so the registered agent matches what was verified.
								SQDRManager.getManager().getService().registerRemoteAgent(
									-3, 
									SQDRManager.getManager().getSessionId(), 
									dbp.getDatabaseText().getText().toUpperCase(),
									dbp.getHostText().getText(),
									dbp.getPortText().getText(),
									dbp.getSchemaText().getText().toUpperCase(),
									dbp.getUserText().getText(),
									dbp.getPasswordText().getText(),
									dbp.isUseSSL(),
									new AsyncCallback<Void>() {
										public void onFailure(Throwable caught) {
											BusyIndicator.done();
											Window.alert("Request failed. \n" + caught.getMessage());
											cancel();
										}
										public void onSuccess(Void result) {
											BusyIndicator.done();
											hide();
										}
									});
							} else {
								stepStatus[0] = result;
								moveToNext();
							}
						}

					});
		} else {
			moveToNext();
		}
	}

	@Override
	public void onFinish() {
		BusyIndicator.busy();
		
		String[] properties = agentPanel.getProperties();
		String controlDb = detailPanel.getControlDb();
		boolean useSSL = dbp.isUseSSL();
		
		// Extra entries are appended after the agent panel's properties as a name followed by its
		// value; example: {"a","1"} with control DB "CTL" and SSL checked becomes
		// {"a","1","controlDB","CTL","useSSL","true"}.
		if (controlDb != null || useSSL) {
			Vector<String> newProps = new Vector<String>();
			Collections.addAll(newProps, properties);
			if (controlDb != null) {
				newProps.add("controlDB");
				newProps.add(detailPanel.getControlDb());
			}
			if (useSSL) {
				newProps.add("useSSL");
				newProps.add("true");
			}
			// A zero-length template makes toArray allocate a new String array sized to the
			// vector.
			String[] template = new String[0];
			properties = newProps.toArray(template);
		}

		// The staging checkbox maps to 3 when checked and 0 otherwise; the detail panel's user,
		// password and port are sent even when that panel disabled those fields.
		SQDRManager.getManager().getService().addLocalAgent(3,
				SQDRManager.getManager().getSessionId(),
				dbp.getDatabaseText().getText().toUpperCase(),
				dbp.getHostText().getText(),
				dbp.getPortText().getText(),
				dbp.getSchemaText().getText().toUpperCase(),
				dbp.getUserText().getText(),
				dbp.getPasswordText().getText(),
				detailPanel.getUdbStaging().getValue().booleanValue() ? 3 : 0,
				detailPanel.getUserText().getText(), 
				detailPanel.getPasswordText().getText(), 
				detailPanel.getPortText().getText(),
				properties,
				new AsyncCallback<Void>() {
					// Matches the busy call at the top of onFinish, as does onSuccess; a failure
					// also cancels the wizard after the alert.
					public void onFailure(Throwable caught) {
						BusyIndicator.done();
						Window.alert("Request failed. \n" + caught.getMessage());
						cancel();
					}

					public void onSuccess(Void result) {
						BusyIndicator.done();
						hide();
						
					}

				});

	}
	


}
