package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

/**
 * The <code>DatabaseAgent</code> class represents a single database agent in
 * the navigation tree. Tasks performed on the agent also apply to its dependent
 * child agents. <p> The widget of the item shows an image reflecting the
 * current status of the agent.
 */
public class DatabaseAgent extends TreeItem implements MenuHandler {

	/**
	 * Display states used to choose the tree icon; FAILED has no icon of its own and falls through
	 * to the warning image.
	 */
	public static final int STOPPED = 0;
	public static final int FAILED = 1;
	public static final int DISABLED = 2;
	public static final int RUNNING = 3;
	public static final int WARNING = 4;

	public static final int AGENT_NOT_INSTALLED = 100;
	public static final int AGENT_INSTALLED = 101;
	public static final int REMOTE_AGENT_INSTALLED = 102;
	public static final int AGENT_SCHEMA_EMPTY = 103;

	// Name shown in the tree.
	private String displayName = null;

	// Where the full agent info is stored.
	private AgentInfo info;
	
	// Manager reference for callbacks
	private SQDRManager manager;
	
	// Summary panel displayed when the agent is selected.
	private AgentSummary summaryPanel;
	
	// Navigation tree used for removing this agent in the case that the agent is deleted.
	private TreeItem navTree;
	
	public AgentSummary getSummaryPanel() {
		return summaryPanel;
	}

	public DatabaseAgent(String displayName, AgentInfo info, SQDRManager manager) {
		super(new DataBaseWidget(stateFromInfo(info), displayName));
		getWidget().setStyleName("dbTreeItem");
		getWidget().setTitle(displayName);
		this.displayName = displayName;
		this.info = info;
		this.manager = manager;
	}

	public static int stateFromInfo(AgentInfo info) {
		// Agent state 1 maps to RUNNING, 2 to STOPPED and 3 to DISABLED; any other value shows as
		// WARNING.
		if (info.getState() == 1)
			return RUNNING;

		if (info.getState() == 2)
			return STOPPED;

		if (info.getState() == 3)
			return DISABLED;
	
		return WARNING;
	}

	/**
	 * Called when this agent is selected by the user.
	 */
	public void agentSelected(boolean active) {
		if (active) {
			
			StackLayoutPanel main = manager.getMainPanel();
			// Rebuilds every stack panel for this agent each time it is selected, so no panel
			// holds data from a previously selected agent.
			main.clear();
			manager.getMenubar().registerTreeHandler(this, "Database", AGENT_OBJECT);
			// Enable the delete database action.
			manager.getMenubar().getDeleteDatabase().setEnabled(true);
			summaryPanel = new AgentSummary(info, manager);
			main.add(summaryPanel, new HTML("Summary (" + info.getName() + ")"), 1.6);
			main.add(new SubscriptionPanel(info, manager), new HTML("Subscriptions"), 1.6);
            main.add(new DiagnosticPanel(info, manager), new HTML("Diagnostics"), 1.6);
            main.add(new ConfigurationPanel(info, manager), new HTML("Configuration Settings"), 1.6);
            main.add(new StatisticsPanel(info, manager), new HTML("Statistics"), 1.6);
            main.add(new PublicationPanel(info, manager), new HTML("Publications"), 1.6);
            // The remote journals panel is added only for agents of type 1.
            if (info.getType() == 1)
            	main.add(new RemoteJournalPanel(info, manager), new HTML("Remote Journals"), 1.6);
		}

	}
	@Override
	public void setSelected(boolean selected) {
		// Skips repeated calls so the style and saved parent change only when the selection really
		// changes.
		if (isSelected() == selected)
			return;
		super.setSelected(selected);
		if (selected) {
			// Remember the parent so the item can be removed from it after a delete.
			navTree = getParentItem();
			getWidget().addStyleName("gwt-TreeItem-selected");
		} else {
			getWidget().removeStyleName("gwt-TreeItem-selected");
		}
	}

	/**
	 * Perform the requested task.
	 */
	@Override
	public boolean doTask(int task) {

		// Collect the infos of the dependent child agents followed by this agent.
		int numChildren = getChildCount();
		// Children come first and this agent is last, e.g. two children give [child0, child1,
		// this].
		final AgentInfo[] agent = new AgentInfo[1 + numChildren];
		for (int i = 0; i < numChildren; i++) {
			agent[i] = ((DatabaseAgent) getChild(i)).getInfo();
		}
		agent[0 + numChildren] = info;
		// Captured for the delete callback, where this refers to the anonymous class.
		final TreeItem me = this;

		AsyncCallback<Integer> callback = new AsyncCallback<Integer>() {
			@Override
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Failed to perform operation. (" + caught.getMessage() + ")");
			}

			@Override
			public void onSuccess(Integer result) {
				BusyIndicator.done();
				manager.getNavigationPanel().refresh();
			}
		};
		// Start
		if (task == START_TASK) {
			if (!Window.confirm("Are you sure you want to start the SQDRPlus Database Agent?"))
				return true;

			BusyIndicator.busy();
            manager.getService().startAgent(manager.getSessionId(), agent, callback);
			
		// Stop
		} else if (task == STOP_TASK) {
			if (!Window.confirm("Are you sure you want to stop the SQDRPlus Database Agent?"))
				return true;

			BusyIndicator.busy();
            manager.getService().stopAgent(manager.getSessionId(), agent, callback);

		// Disable
		} else if (task == DISABLE_TASK) {
			if (!Window.confirm("Are you sure you want to disable the SQDRPlus Database Agent?"))
				return true;

			BusyIndicator.busy();
	        manager.getService().disableAgent(manager.getSessionId(), agent, callback);
	        

		// Quiesce
		} else if (task == QUIESCE_TASK) {
			if (!Window.confirm("Are you sure you want to quiesce the SQDRPlus Database Agent?"))
				return true;

			BusyIndicator.busy();
			// Quiesce acts only on this agent, not on its dependent children.
			manager.getService().quiesceAgent(manager.getSessionId(), info, callback);
			
		// Start mode
		} else if (task == CHANGE_STARTUP_MODE_TASK) {
			new StartModeDialog(manager, info).center();
			// Dialog tasks return true; all other tasks return false.
			return true;
		// Update
		} else if (task == UPDATE_TASK) {
			new UpdateDialog(manager, info).center();
			return true;
		// Delete
		} else if (task == DELETE_TASK) {
			if (!Window.confirm("Are you sure you want to delete the SQDRPlus Database Agent?"
					+ (info.getType() < 0 ? " This will only unregister the remote agent from this management instance." : "")
					+ (getChildCount() > 0 ? " This will delete all dependent agents." : "")))
				return true;
			BusyIndicator.busy();
            manager.getService().deleteAgent(agent, manager.getSessionId(), new AsyncCallback<Integer>() {
				@Override
				public void onFailure(Throwable caught) {
					BusyIndicator.done();
					Window.alert("Failed to perform operation. (" + caught.getMessage() + ")");
				}

				@Override
				public void onSuccess(Integer result) {
					BusyIndicator.done();
					manager.getMainPanel().clear();
					// navTree is set only after the item has been selected; without it the item
					// stays in the tree.
					if (navTree != null)
						navTree.removeItem(me);
				} 
			});

			
		}

		return false;
	}

	// A widget used to show a database item. Shows an icon followed by the text of the database name.
	private static class DataBaseWidget extends HorizontalPanel {
		
		public DataBaseWidget(int state, String displayName) {
			add(imageForState(state));
			add(new HTML(displayName));
		}

		/**
		 * Returns the image matching the given agent state.
		 */
		private Widget imageForState(int state) {
			Images images = SQDRManager.getImages();
			if (state == RUNNING) {
				return new Image(images.dbOk32());
			} else if (state == STOPPED) {
				return new Image(images.dbStop32());
			} else if (state == DISABLED) {
				return new Image(images.dbDisabled32());
			} else return new Image(images.dbWarning32());
		}
	}

	public AgentInfo getInfo() {
		return info;
	}

	public void setInfo(AgentInfo agentInfo) {
		// The icon is rebuilt only when the raw state changes, to avoid replacing the image on
		// every refresh.
		if (agentInfo.getState() != info.getState())
			updateImage(stateFromInfo(agentInfo));
		this.info = agentInfo;
		if (summaryPanel != null)
			summaryPanel.setInfo(info);
	}

	private void updateImage(int state) {
		DataBaseWidget self = (DataBaseWidget) getWidget();
		// The image is always child 0 of the widget, so it is swapped without touching the name
		// label.
		self.remove(0);
		self.insert(self.imageForState(state), 0);
		
	}

}
