/*
 * Drives a three-step wizard that adds a MySQL database agent: connection details, then control
 * and staging database, then logging and diagnostics. The panels call back through
 * WizardStepController to toggle Next and Finish. onNext verifies the connection on the server
 * before leaving the first step, and may instead register an agent that is already installed
 * remotely. onFinish merges SSL and control-database settings into the agent properties and asks
 * the server to add a local agent, closing on success and cancelling on failure.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collections;
import java.util.Vector;

public class MySqlDataBaseWizard extends Wizard implements WizardStepController {

	private static final String[] STEP_TITLE = {
		"Add MySQL Database Agent Wizard - Enter Database Information",
		"Add MySQL Database Agent Wizard - Control and Staging Database",
		"Add MySQL Database Agent Wizard - Logging and Diagnostics"
	};
	
	/**
	 * The array is static because initWidgets fills it inside the super(...) argument, before any
	 * instance exists; each new wizard replaces the panels held here.
	 */
	private static Widget[] stepWidgets;
	
	private boolean canFinish;
	/**
	 * Holds one slot per step, but only slot 0 is written, with the first step's verification
	 * result.
	 */
	private Integer stepStatus[] = new Integer[STEP_TITLE.length];
	private AgentPanel agentPanel;
	
	private MySQLDatabasePanel dbp;
	
	private UdbDetailPanel detailPanel;

	public MySqlDataBaseWizard()
	{
		super(STEP_TITLE.length, initWidgets(), "650px");
		this.setText(STEP_TITLE[0]);
		dbp = (MySQLDatabasePanel)stepWidgets[0];
		dbp.addWizardStepController(this);
		detailPanel = (UdbDetailPanel)stepWidgets[1];
		detailPanel.addWizardStepController(this);
		// The UDB staging option is disabled for MySQL, so onFinish sends whatever value that box
		// already holds.
		detailPanel.getUdbStaging().setEnabled(false);
		agentPanel = (AgentPanel)stepWidgets[2];
		agentPanel.addWizardStepController(this);
		canFinish = false;
		// Next stays disabled until a key-up in the database panel reports that all required
		// fields are filled.
		enableNext(false);
	}

	private static Widget initWidgets()
	{
		stepWidgets = new Widget[3];
		
		stepWidgets[0] = getMySQLDatabasePanel();
		stepWidgets[1] = new UdbDetailPanel();
		stepWidgets[2] = new AgentPanel();
		return stepWidgets[0];
	}
	
	private static Widget getMySQLDatabasePanel()
	{
		return new MySQLDatabasePanel();
	}
	
	@Override
	protected Widget getStepWidget(int step) {
		// The first request for any step after the first turns Finish on, and it stays on unless
		// allowFinish clears it.
		if (!canFinish && step>0) {
			canFinish = true;
			enableFinish(true);
		}
		this.setText(STEP_TITLE[step]);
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
		
		if (currentStep==0)
		{
			BusyIndicator.busy();
			// The schema is upper-cased before verification, matching what registration and
			// onFinish send.
			SQDRManager.getManager().getService().verifyMySQLConnectionInfo(dbp.getHostText().getText(), dbp.getPortText().getText(), 
				dbp.getSchemaText().getText().toUpperCase(), dbp.getUserText().getText(), dbp.getPasswordText().getText(),
				dbp.isUseSSL(), new AsyncCallback<Integer>()
			{

				public void onFailure(Throwable caught) {
					BusyIndicator.done();
					// After a failed request the wizard stays on the first step, so the user can
					// correct the details.
					Window.alert("Request failed. \n"+caught.getMessage());
				}

				@Override
				public void onSuccess(Integer result) {
					BusyIndicator.done();
					// If an agent is already installed in that schema, the normal flow is left:
					// the user either cancels the wizard or registers that agent for remote
					// management, after which the dialog closes without visiting later steps.
					if (result == DatabaseAgent.REMOTE_AGENT_INSTALLED)
					{
						boolean goAhead = Window.confirm("A remote SQDR Capture Agent is already installed in the specified schema, "+
							"do you want to manage it remotely?");
						if (!goAhead)
						{
							cancel();
							return;
						}
						BusyIndicator.busy();
						SQDRManager.getManager().getService().registerRemoteAgent(-8,
						SQDRManager.getManager().getSessionId(), dbp.getSchemaText().getText().toUpperCase(), 
						dbp.getHostText().getText(), dbp.getPortText().getText(), 
						dbp.getSchemaText().getText().toUpperCase(), 
						dbp.getUserText().getText(), dbp.getPasswordText().getText(), 
						dbp.isUseSSL(),  new AsyncCallback<Void>()
						{

							public void onFailure(Throwable caught) {
								BusyIndicator.done();
								Window.alert("Request failed. \n"+caught.getMessage());
								cancel();
							}

							public void onSuccess(Void result) {
								BusyIndicator.done();
								hide();
							}
						});
					}
					else
					{
						// Any other result is stored and the wizard advances.
						stepStatus[0] = result;
						moveToNext();
					}
				}
			});
		}
		else
		{
			moveToNext();
		}
	}

	@Override
	public void onFinish() {
		BusyIndicator.busy();
		String properties[] = agentPanel.getProperties();
		boolean useExistingControlDb = 
			detailPanel.getControlDb() != null;
		// properties is treated as a flat list of name/value pairs, so each extra setting is
		// appended as two entries; [a, b] with SSL on and control database X becomes [a, b,
		// useSSL, true, controlDB, X].
		if(dbp.isUseSSL() || useExistingControlDb)
		{
			Vector<String> newProps = new Vector<String>();
			Collections.addAll(newProps, properties);
			if(dbp.isUseSSL()) {
				newProps.add("useSSL");
				newProps.add("true");
			}
			if(useExistingControlDb) {
				newProps.add("controlDB");
				newProps.add(detailPanel.getControlDb());
			}
			// The empty template makes toArray allocate a String array of the right size.
			String template[] = {};
			properties = 
				(String[])newProps.toArray(template);
		}
		// The UDB staging box selects 3 or 0 as the staging argument, and the upper-cased schema
		// is passed in two positions, as in registerRemoteAgent.
		SQDRManager.getManager().getService().addLocalAgent(8,
			SQDRManager.getManager().getSessionId(), dbp.getSchemaText().getText().toUpperCase(), 
			dbp.getHostText().getText(), dbp.getPortText().getText(), 
			dbp.getSchemaText().getText().toUpperCase(), 
			dbp.getUserText().getText(), dbp.getPasswordText().getText(),
			(detailPanel.getUdbStaging().getValue().booleanValue() ? 3 : 0),
			detailPanel.getUserText().getText(), detailPanel.getPasswordText().getText(),
			detailPanel.getPortText().getText(), properties,
			new AsyncCallback<Void>()
		{
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Request failed. \n"+caught.getMessage());
				cancel();
			}

			public void onSuccess(Void result) {
				BusyIndicator.done();
				hide();
			}
		});
	}
}
