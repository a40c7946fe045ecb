/*
 * Runs a three-step dialog that registers a PostgreSQL agent: database connection, then control
 * and staging database, then logging and diagnostics. The three panels report field state back
 * through allowNext and allowFinish. onNext checks the connection on the server before leaving the
 * first step. If an agent is already installed in that schema, the user may register it as remote
 * instead, and the dialog closes without reaching the later steps. onFinish gathers the values of
 * all three panels into one addLocalAgent call, hiding the dialog on success and cancelling it on
 * failure.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collections;
import java.util.Vector;

public class PostgresDataBaseWizard  extends Wizard implements WizardStepController {

	// The text for each step
	private static final String[] STEP_TITLE = new String[] {
		"Add PostgreSQL Database Agent Wizard - Enter Database Information",
		"Add PostgreSQL Database Agent Wizard - Control and Staging Database",
		"Add PostgreSQL Database Agent Wizard - Logging and Diagnostics",
	};
	/**
	 * Static because it is filled during the super(...) call, before instance fields exist; the
	 * constructor reads it back right after, and each new wizard replaces it.
	 */
	private static Widget[] stepWidgets;
	
	/**
	 * Sets up the wizard. There are three steps, each with its own widget:
	 * database information, control and staging database, logging and diagnostics.
	 */
	public PostgresDataBaseWizard() {
		// Use the base Wizard constructor to create the wizard
		super(STEP_TITLE.length, initWidgets(), "650px");		
		
		setText(STEP_TITLE[0]);
		
		// The casts rely on the fixed slot order set in initWidgets.
		dbp = (PostgresDatabasePanel) stepWidgets[0];
		dbp.addWizardStepController(this);

		detailPanel = (UdbDetailPanel) stepWidgets[1];
		detailPanel.addWizardStepController(this);
		// Staging checkbox disabled; onFinish sends 3 when it is checked and 0 otherwise.
		detailPanel.getUdbStaging().setEnabled(false);

		agentPanel= (AgentPanel) stepWidgets[2];
		agentPanel.addWizardStepController(this);

		
		// Next and Finish start disabled; the database panel's key handler enables Next once all
		// its required fields hold text.
		canFinish = false;
		enableNext(false);
	}

	/**
	 * This method is called only once from the constructor to set up all of
	 * the widgets that will be part of the wizard.
	 * 
	 * @return the first widget to include on the wizard form.
	 */
	private static Widget initWidgets() {
		// The first panel is also returned, to serve as the base Wizard's initial content.
		stepWidgets = new Widget[STEP_TITLE.length];
		stepWidgets[0] = getPostgresDatabasePanel();
		stepWidgets[1] = new UdbDetailPanel();  // Always initialized.
		stepWidgets[2] = new AgentPanel();
		
		return stepWidgets[0];
	}
	private PostgresDatabasePanel dbp;
	private boolean canFinish;
	private Integer[] stepStatus = new Integer[STEP_TITLE.length];
	private AgentPanel agentPanel;
	private UdbDetailPanel detailPanel;

	/**
	 * Creates the database information panel.
	 */
	private static Widget getPostgresDatabasePanel() {
		return new PostgresDatabasePanel();
	}

	@Override
	protected Widget getStepWidget(int step) {
		// Reaching any step past the first turns Finish on once; panels can still turn it off
		// again through allowFinish.
		if (!canFinish && step > 0) {
			canFinish = true;
			enableFinish(true);
		}
		setText(STEP_TITLE[step]);
		return stepWidgets[step];
	}
	
	public void allowFinish(boolean allow) {
		canFinish = allow;
		enableFinish(allow);
	}
	
	public void allowNext(boolean allow) {
		enableNext(allow);
	}
	
	public void onNext() {
		// Database name and schema are lowercased here, and the same way in registerRemoteAgent
		// and addLocalAgent, so all calls send identical identifiers.
		if (currentStep == 0) {  // Verify Postgres db
			BusyIndicator.busy();
			SQDRManager.getManager().getService().verifyPostgresConnectionInfo(dbp.getDatabaseText().getText().toLowerCase(), 
					 															dbp.getHostText().getText(),
					 															dbp.getPortText().getText(),
					 															dbp.getSchemaText().getText().toLowerCase(), 
					 															dbp.getUserText().getText(), 
					 															dbp.getPasswordText().getText(),
					 															dbp.isUseSSL(),
					 												new AsyncCallback<Integer>() {
				public void onFailure(Throwable caught) {
					BusyIndicator.done();
					Window.alert("Request failed. \n" + caught.getMessage());
				}
	
				@Override
				public void onSuccess(Integer result) {
					BusyIndicator.done();
					if (result == DatabaseAgent.REMOTE_AGENT_INSTALLED) {  // Agent already installed in the schema
						boolean goAhead = Window.confirm("A remote SQDR Capture Agent is already installed in the specified schema, do you want to manage it remotely?");
						if (!goAhead) {
							cancel();
						} else {
							// The type -9 is the negative of the 9 that onFinish passes for a
							// local agent, and OverviewPanel displays negative types as Remote.
							BusyIndicator.busy();
							// Automagically add the remote agent.
							SQDRManager.getManager().getService().registerRemoteAgent(-9, 
																					  SQDRManager.getManager().getSessionId(),
																					  dbp.getDatabaseText().getText().toLowerCase(), 
			 																		  dbp.getHostText().getText(),
			 																		  dbp.getPortText().getText(),
			 																		  dbp.getSchemaText().getText().toLowerCase(), 
			 																		  dbp.getUserText().getText(), 
			 																		  dbp.getPasswordText().getText(),
			 																		  dbp.isUseSSL(),
									new AsyncCallback<Void>() {
								public void onFailure(Throwable caught) {
									BusyIndicator.done();
									Window.alert("Request failed. \n" + caught.getMessage());
									// Failure cancels the whole wizard rather than leaving it on
									// the first step.
									PostgresDataBaseWizard.this.cancel();
								}
					
								@Override
								public void onSuccess(Void result) {
									BusyIndicator.done();
									PostgresDataBaseWizard.this.hide();
								}
							});
						}
					} else {
						// Any other result lets the wizard advance, and the result is kept in
						// stepStatus[0].
						stepStatus[0] = result;
						moveToNext();
					}
				}
			});
		} else
			moveToNext();
	}
	
	public void onFinish() {  // Execute create command now...
		BusyIndicator.busy();
		String[] properties = agentPanel.getProperties();
		// A non-null control database from the detail panel means an existing one is reused.
		boolean useExistingControlDb = detailPanel.getControlDb() != null;
		// Properties are flat name/value pairs, so SSL and the control database each append two
		// entries, giving for example [..., useSSL, true, controlDB, X]. When neither applies, the
		// agent panel's array is sent unchanged.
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
			
			String[] template = new String[0];
			// An empty template makes toArray allocate a String array of the right size.
			properties = newProps.toArray(template);
		}
		// Source connection fields come first, then the staging value (3 or 0), then the detail
		// panel's user, password and port, then the merged properties.
		SQDRManager.getManager().getService().addLocalAgent(9, 
														    SQDRManager.getManager().getSessionId(),
														    dbp.getDatabaseText().getText().toLowerCase(), 
							 							    dbp.getHostText().getText(),
							 							    dbp.getPortText().getText(),
							 							    dbp.getSchemaText().getText().toLowerCase(), 
							 							    dbp.getUserText().getText(), 
							 							    dbp.getPasswordText().getText(),
															(detailPanel.getUdbStaging().getValue() ? 3 : 0),
															detailPanel.getUserText().getText(),
															detailPanel.getPasswordText().getText(),
															detailPanel.getPortText().getText(),
															properties,
				 new AsyncCallback<Void>() {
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
