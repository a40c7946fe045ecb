package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.google.gwt.user.client.ui.TreeItem;

/**
 * This class represents the overview item that is displayed in the navigation tree.
 */
public class Overview extends TreeItem implements MenuHandler {
	/**
	 * Display states used by stateFromInfo; agent state codes 1, 2 and 3 map to running, stopped
	 * and disabled, and any other code maps to warning.
	 */
	private static final int STOPPED = 0;
	private static final int FAILED = 1;
	private static final int DISABLED = 2;
	private static final int RUNNING = 3;
	private static final int WARNING = 4;
	
	public static final int AGENT_NOT_INSTALLED = 100;
	public static final int AGENT_INSTALLED = 101;
	public static final int REMOTE_AGENT_INSTALLED = 102;
	public static final int AGENT_SCHEMA_EMPTY = 103;

	private String displayName;
	private AgentInfo info;
	private SQDRManager manager;
	private OverviewPanel summaryPanel;
	private TreeItem navTree;
	private AgentInfo[] allAgents;

	/**
	 * Constructor.
	 * @param displayName The name to be displayed.
	 * @param info The agents to be shown in the overview.
	 * @param manager The main UI class.
	 */
	public Overview(String displayName, AgentInfo[] info, SQDRManager manager) {
		setText(displayName);
		this.displayName = displayName;
		allAgents = info;
		// Pick the first agent of type 0 as the main agent
		for (AgentInfo tmp: info)
			if (tmp.getType() == 0) {
				this.info = tmp;
				break;
			}
		this.manager = manager;
	}

	/*
	 * Map the agent state reported in the AgentInfo object to a display state.
	 */
	private static int stateFromInfo(AgentInfo info) {
		if (info.getState() == 1)
			return RUNNING;
		else if (info.getState() == 2)
			return STOPPED;
		else if (info.getState() == 3)
			return DISABLED;
		return WARNING;
	}
	/**
	 * Action to take when the item is selected.
	 * @param selected true if selected, false if unselected.
	 */
	public void agentSelected(boolean selected) {
		// Rebuilds all three stacks on every selection, so the panels always show current data;
		// deselection leaves the panel as it is.
		if (selected) {
			StackLayoutPanel main = manager.getMainPanel();
			main.clear();
			summaryPanel = new OverviewPanel(allAgents, manager);
			main.add(summaryPanel, new HTML("Agents"), 1.6);
			main.add(new DiagnosticPanel(info, manager), new HTML("Diagnostics"), 1.6);
			main.add(new ConfigurationPanel(info, manager), new HTML("Configuration Settings"), 1.6);
		}
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.TreeItem#setSelected(boolean)
	 */
	@Override
	public void setSelected(boolean selected) {
		// Skips the call when the state is unchanged, so re-selecting the same item does not fire
		// selection work again.
		if (isSelected() == selected) {
			return;
		}
		super.setSelected(selected);
	}

	/**
	 * Task to be performed on the server for the agent after the user confirms it.
	 * @param task The task to perform.
	 * @return true if the user cancelled the confirmation, otherwise false.
	 */
	@Override
	public boolean doTask(int task) {
		AgentInfo[] agent = new AgentInfo[1];
		agent[0] = info;
		final TreeItem me = this;
		AsyncCallback<Integer> callback = new AsyncCallback<Integer>() {
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Failed to perform operation. (" + caught.getMessage() + ")");
			}

			public void onSuccess(Integer result) {
				BusyIndicator.done();
				manager.getNavigationPanel().refresh();
			}
		};
		// Task codes 4, 8, 16384 and 64 start, stop, disable and quiesce; any other code does
		// nothing and returns false. Returning true means the user cancelled the confirmation.
		if (task == START_TASK) {
			if (!Window.confirm("Are you sure you want to start all the SQDRPlus Database Agents?"))
				return true;
			BusyIndicator.busy();
			manager.getService().startAgent(manager.getSessionId(), agent, callback);
		} else if (task == STOP_TASK) {
			if (!Window.confirm("Are you sure you want to stop all the SQDRPlus Database Agents?"))
				return true;
			BusyIndicator.busy();
			manager.getService().stopAgent(manager.getSessionId(), agent, callback);
		} else if (task == DISABLE_TASK) {
			if (!Window.confirm("Are you sure you want to disable all the SQDRPlus Database Agents?"))
				return true;
			BusyIndicator.busy();
			manager.getService().disableAgent(manager.getSessionId(), agent, callback);
		} else if (task == QUIESCE_TASK) {
			if (!Window.confirm("Are you sure you want to quiesce all the SQDRPlus Database Agents?"))
				return true;
			BusyIndicator.busy();
			// Quiesce takes the single agent, whereas the other calls take a one-element array.
			manager.getService().quiesceAgent(manager.getSessionId(), info, callback);
		}
		return false;
	}

	/**
	 * @return the info
	 */
	public AgentInfo getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(AgentInfo[] info) {
		allAgents = info;
		for (AgentInfo tmp: info)
			if (tmp.getType() == 0) {
				this.info = tmp;
				break;
			}
		// summaryPanel exists only after the item has been selected once; before that only the
		// stored arrays change.
		if (summaryPanel != null)
			summaryPanel.setInfo(allAgents);
	}

	/**
	 * @return the allAgents
	 */
	public AgentInfo[] getAllAgents() {
		return allAgents;
	}


}
