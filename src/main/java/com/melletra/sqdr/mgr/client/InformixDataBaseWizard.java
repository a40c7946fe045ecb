/*
 * Three-step dialog that collects Informix connection details, control and staging settings, and
 * agent properties, then registers an agent through the manager's RPC service. The step widgets
 * are created before the instance exists and kept in a static array that the constructor casts
 * back to their panel types. Each panel reports back through this controller to switch Next and
 * Finish on or off. Leaving step 0 first verifies the connection on the server; an already
 * installed remote agent may be registered at once, which ends the wizard without reaching the
 * later steps.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collections;
import java.util.Vector;

/**
 * This class is a wizard that controls the process of adding an IBM Informix database.
 */
public class InformixDataBaseWizard extends Wizard implements WizardStepController {

	/**
	 * Indexed by step number in getStepWidget; its length also sizes stepStatus, so a new step
	 * needs a title here.
	 */
	private static final String[] STEP_TITLE =
		{ "Add IBM Informix Database Agent Wizard - Enter Database Information",
		    "Add IBM Informix Database Agent Wizard - Control and Staging Database",
		    "Add IBM Informix Database Agent Wizard - Logging and Diagnostics"};

	/**
	 * Static because initWidgets fills it during the super call, before any instance field can be
	 * assigned; each new wizard replaces the array for all instances.
	 */
	private static Widget[] stepWidgets;

	private boolean canFinish = false;
	
	private Integer[] stepStatus = new Integer[STEP_TITLE.length];

	private AgentPanel agentPanel;

	private InformixDatabasePanel dbp;

	private UdbDetailPanel detailPanel;

	/**
	 * Create the wizard.
	 */
	public InformixDataBaseWizard() {

		// initWidgets runs as an argument to super, so it builds all three panels and passes the
		// first one in as the opening page.
		super(3, initWidgets(), "650px");
		setText(STEP_TITLE[0]);

		dbp = (InformixDatabasePanel)stepWidgets[0];
		dbp.addWizardStepController(this);
		
        detailPanel = (UdbDetailPanel)stepWidgets[1];
        detailPanel.addWizardStepController(this);
        detailPanel.getUdbStaging().setEnabled(false);

		agentPanel = (AgentPanel)stepWidgets[2];
		agentPanel.addWizardStepController(this);
		canFinish = false;
		enableNext(false);
	}
	
	private static Widget initWidgets() {

		stepWidgets= new Widget[3];
		stepWidgets[0] = getInformixDatabasePanel();
		stepWidgets[1] = new UdbDetailPanel();
        stepWidgets[2] = new AgentPanel();

		return stepWidgets[0];
	}

	private static Widget getInformixDatabasePanel() {
		
		return new InformixDatabasePanel();
	}

	@Override
	protected Widget getStepWidget(int step) {
		// The first move past step 0 switches Finish on, so the user may finish from step 1
		// without visiting step 2.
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
		
		// Only the first step is checked on the server; server and schema names are lower-cased
		// before they are sent.
		if (currentStep == 0) {
			
			BusyIndicator.busy();
			
			SQDRManager.getManager().getService().verifyInformixConnectionInfo(
					dbp.getServerText().getText().toLowerCase(),
					dbp.getDatabaseText().getText(),
					dbp.getHostText().getText(),
					dbp.getPortText().getText(),
					dbp.getSchemaText().getText().toLowerCase(),		
					dbp.getUserText().getText(),
					dbp.getPasswordText().getText(),
					new AsyncCallback<Integer>() {

				@Override
				public void onFailure(Throwable caught) {

					BusyIndicator.done();
					Window.alert("Request failed. \n" + caught.getMessage());
				}

				@Override
				public void onSuccess(Integer result) {

					BusyIndicator.done();
					
					// The confirm dialog blocks until answered; declining cancels the whole wizard
					// rather than staying on the step.
					if (result == DatabaseAgent.REMOTE_AGENT_INSTALLED) {
						
						boolean goAhead = Window.confirm(
								"A remote SQDR Capture Agent is already installed in the specified schema, do you want to manage it remotely?");
							
						if (!goAhead) {
							
							cancel();
							return;
						}
						
						BusyIndicator.busy();
						
						// The database argument joins name and server, for example "stores" and
						// "OL_Main" become "stores:INFORMIXSERVER=ol_main".
						SQDRManager.getManager().getService().registerRemoteAgent(
								-7,
								SQDRManager.getManager().getSessionId(),
								dbp.getDatabaseText().getText() + ":INFORMIXSERVER=" + dbp.getServerText().getText().toLowerCase(),
								dbp.getHostText().getText(),
								dbp.getPortText().getText(),
								dbp.getSchemaText().getText().toLowerCase(),		
								dbp.getUserText().getText(),
								dbp.getPasswordText().getText(),
								false,
								new AsyncCallback<Void>() {
						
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
						
					} else {
						
						// Any other result is kept as step 0's status and the wizard advances; a
						// failed call leaves the user on step 0.
						stepStatus[0] = result;
						moveToNext();
					}
				}
			});
					
		} else {

			moveToNext();
		}
	}

	/**
	 * This method is invoked when it is time to perform an add local agent call on the server.
	 * It needs to construct the token list out of property names and their values. It then
	 * calls the {@link SQDRServiceImpl}
	 */
	@Override
	public void onFinish() {

		BusyIndicator.busy();
		
		String[] properties = agentPanel.getProperties();
		// A null control database means none was chosen, and the property list is sent unchanged.
		boolean useExistingControlDb = !(detailPanel.getControlDb() == null);
		
		if (useExistingControlDb) {
				
			Vector<String> newProps = new Vector<String>();
				// The chosen control database is appended as a name/value pair, so properties [a,
				// 1] with control database X become [a, 1, controlDB, X].
				Collections.addAll(newProps, properties);
				
				if (useExistingControlDb) {
					
					newProps.add("controlDB");
					newProps.add(detailPanel.getControlDb());
				}

				String[] template = new String[0];
				properties = newProps.toArray(template);
		}
				
		SQDRManager.getManager().getService().addLocalAgent(
				7,
				SQDRManager.getManager().getSessionId(),
				dbp.getDatabaseText().getText() + ":INFORMIXSERVER=" + dbp.getServerText().getText().toLowerCase(),
				dbp.getHostText().getText(),
				dbp.getPortText().getText(),
				dbp.getSchemaText().getText().toLowerCase(),		
				dbp.getUserText().getText(),
				dbp.getPasswordText().getText(),
				detailPanel.getUdbStaging().getValue() ? 3 : 0,
				detailPanel.getUserText().getText(),
				detailPanel.getPasswordText().getText(),
				detailPanel.getPortText().getText(),
				properties,
				new AsyncCallback<Void>() {

			@Override
			public void onFailure(Throwable caught) {

				BusyIndicator.done();
				Window.alert("Request failed. \n" + caught.getMessage());
				// On failure the wizard is cancelled after the alert, so the user must start
				// again; on success it is simply hidden.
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
