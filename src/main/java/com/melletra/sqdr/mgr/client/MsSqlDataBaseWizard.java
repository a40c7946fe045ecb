/*
 * Runs a three-step wizard that collects SQL Server connection details, control and staging
 * settings, and agent properties, then asks the server service to add the agent. The three step
 * panels call back through WizardStepController to switch Next and Finish on or off. Leaving step
 * 0 first verifies the connection asynchronously, and that step may instead register an existing
 * remote agent and close. onFinish merges every panel's values into a single addLocalAgent call.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.Vector;

public class MsSqlDataBaseWizard extends Wizard implements WizardStepController
{
	private static final String[] STEP_TITLE = new String[] {
		"Add Microsoft SQL Server Database Agent Wizard - Enter Database Information",
		"Add Microsoft SQL Server Database Agent Wizard - Control and Staging Database",
		"Add Microsoft SQL Server Database Agent Wizard - Logging and Diagnostics",
	};
	
	/**
	 * Static because initWidgets fills it inside the super(...) argument, before any instance
	 * field can be assigned. Each new wizard replaces the shared array.
	 */
	private static Widget[] stepWidgets;
	private boolean canFinish;
	/**
	 * Only index 0 is written, with the connection verification result.
	 */
	private Integer[] stepStatus = new Integer[STEP_TITLE.length];
	private AgentPanel agentPanel;
	private MsSqlDatabasePanel dbp;
	private UdbDetailPanel detailPanel;

	public MsSqlDataBaseWizard()
	{
		super(STEP_TITLE.length, initWidgets(), "650px");
		setText(STEP_TITLE[0]);

		// These casts rely on the order set in initWidgets: database panel at 0, detail panel at
		// 1, agent panel at 2.
		dbp = (MsSqlDatabasePanel) stepWidgets[0];
		dbp.addWizardStepController(this);
		detailPanel = (UdbDetailPanel) stepWidgets[1];
		detailPanel.addWizardStepController(this);
		detailPanel.getUdbStaging().setEnabled(false);
		agentPanel = (AgentPanel) stepWidgets[2];
		agentPanel.addWizardStepController(this);
		canFinish = false;
		// Next stays off until a step panel turns it on through allowNext.
		enableNext(false);
	}
	
	private static Widget initWidgets()
	{
		stepWidgets = new Widget[STEP_TITLE.length];

		stepWidgets[0] = getMsSqlDatabasePanel();
		stepWidgets[1] = new UdbDetailPanel();
		stepWidgets[2] = new AgentPanel();
     
		// The first panel is returned as the initial widget handed to Wizard.
		return stepWidgets[0];
	}

	private static Widget getMsSqlDatabasePanel()
	{
		return new MsSqlDatabasePanel();
	}

	@Override
	protected Widget getStepWidget(int step)
	{
		// The first move to any step past 0 switches Finish on. For example, entering step 1 sets
		// canFinish, so later moves skip this. If allowFinish(false) clears it, the next step
		// change turns it back on.
		if (!canFinish && step > 0) {
			canFinish = true;
			enableFinish(true);
		}
		setText(STEP_TITLE[step]);
		return stepWidgets[step];
	}

	@Override
	public void allowFinish(boolean enabled)
	{
		canFinish = enabled;
		enableFinish(enabled);
	}

	@Override
	public void allowNext(boolean enabled)
	{
		enableNext(enabled);
	}

	@Override
	public void onNext()
	{
		// Only step 0 calls the server, and the schema is uppercased here and in onFinish so both
		// calls see the same name. Later steps advance directly.
		if (currentStep == 0) {
			BusyIndicator.busy();
			SQDRManager.getManager().getService().verifyMsSqlConnectionInfo(dbp.getDatabaseText().getText(), 
			dbp.getHostText().getText(), 
			dbp.getPortText().getText(), 
			dbp.getSchemaText().getText().toUpperCase(), 
			dbp.getUserText().getText(), 
			dbp.getPasswordText().getText(), 
			dbp.getChangeDataCapture().getValue(), 
				new AsyncCallback<Integer>() {
					public void onFailure(Throwable caught)
					{
						BusyIndicator.done();
						Window.alert("Request failed. \n" + caught.getMessage());	
					}

					@Override
					public void onSuccess(Integer result)
					{
						BusyIndicator.done();
						// 102: a remote capture agent already exists in the schema
						if (result == DatabaseAgent.REMOTE_AGENT_INSTALLED) {
							boolean goAhead = Window.confirm("A remote SQDR Capture Agent is already installed in " +
							"the specified schema, do you want to manage it remotely?");
							// Declining cancels the whole wizard instead of staying on step 0.
							if (!goAhead) {
								MsSqlDataBaseWizard.this.cancel();
							}
							else {
								BusyIndicator.busy();
								// On success the wizard hides without reaching Finish; on failure
								// it shows the message and cancels.
								SQDRManager.getManager().getService().registerRemoteAgent(-5, SQDRManager.getManager().getSessionId(),
								dbp.getDatabaseText().getText(), 
								dbp.getHostText().getText(), 
								dbp.getPortText().getText(), 
								dbp.getSchemaText().getText().toUpperCase(), 
								dbp.getUserText().getText(), 
								dbp.getPasswordText().getText(), 
								false, new AsyncCallback<Void> () {

									public void onFailure(Throwable caught)
									{
										BusyIndicator.done();
										Window.alert("Request failed. \n" + caught.getMessage());
										MsSqlDataBaseWizard.this.cancel();
									}

									@Override
									public void onSuccess(Void result)
									{
										BusyIndicator.done();
										MsSqlDataBaseWizard.this.hide();
									}
								});
							}
						}
						else {
							// Any result other than the remote-agent code is stored and the wizard
							// advances.
							MsSqlDataBaseWizard.this.stepStatus[0] = result;
							MsSqlDataBaseWizard.this.moveToNext();
						}
					}
			});
		}
		else {
			moveToNext();
		}

	}
	
	@Override
	public void onFinish()
	{
		BusyIndicator.busy();

		// The properties are read as a flat list of key/value pairs, and the extra pairs below are
		// appended in that form.
		String[] properties = agentPanel.getProperties();
		// A non-null control database name from the detail panel adds a controlDB pair.
		boolean useExistingControlDb = detailPanel.getControlDb() != null;
		if (dbp.getChangeDataCapture().getValue() || useExistingControlDb) {
			
			// The array is copied into a Vector because an array cannot grow. toArray with an
			// empty template returns a new String array sized to the Vector.
			Vector<String> newProps = new Vector<String>();
			for (String prop : properties) {
				newProps.add(prop);
			}
			
			if (dbp.getChangeDataCapture().getValue()) {
				newProps.add("msSqlChangeTracking");
				newProps.add("false");
			}
			if (useExistingControlDb) {
				newProps.add("controlDB");
				newProps.add(detailPanel.getControlDb());
			}
			
			String[] template = new String[0];
			properties = newProps.toArray(template);
		}

		SQDRManager.getManager().getService().addLocalAgent(5, 
				SQDRManager.getManager().getSessionId(), 
				dbp.getDatabaseText().getText(), 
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
				new AsyncCallback <Void>() {
				public void onFailure(Throwable caught)
				{
					// A failure shows the message and cancels the wizard, while success only hides
					// it.
					BusyIndicator.done();
					Window.alert("Request failed. \n" + caught.getMessage());
					MsSqlDataBaseWizard.this.cancel();
				}

				public void onSuccess(Void result)
				{
					BusyIndicator.done();
					MsSqlDataBaseWizard.this.hide();
				}
	
		});
	}

}
