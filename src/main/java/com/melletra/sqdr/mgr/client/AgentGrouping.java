/*
 * A navigation-tree node that groups database agents so start, stop, disable and delete can be
 * applied to all of them in one request. Its widget shows a state icon beside the display name,
 * and setInfo swaps that icon only when the agent state changes. doTask gathers the AgentInfo of
 * every child and grandchild DatabaseAgent into one array, asks for confirmation, shows the busy
 * indicator and calls the service. On success, start, stop and disable refresh the navigation
 * panel, while delete clears the main panel and removes this node from the parent recorded when it
 * was selected.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

import java.util.Vector;

/**
 * Registered as the menu bar's tree handler while selected, so menu commands arrive here through
 * doTask.
 */
public class AgentGrouping extends TreeItem implements MenuHandler {
    private String displayName;
    private AgentInfo info;
    private SQDRManager manager;
    private AgentSummary summaryPanel;
    /**
     * Parent item captured on selection; the delete callback removes this node from it, and while
     * it is still null a successful delete leaves the node in the tree.
     */
    private TreeItem navTree;
    /**
     * State of the info last applied, which setInfo compares against to avoid rebuilding the icon
     * when nothing changed.
     */
    private short lastState;
    
    
    public AgentSummary getSummaryPanel() {
    	return summaryPanel;
    }

    /**
     * The icon state comes from DatabaseAgent.stateFromInfo, and the display name is also used as
     * the widget's tooltip.
     */
    public AgentGrouping(String displayName, AgentInfo info, SQDRManager manager) {
    	super(new DataBaseWidget(DatabaseAgent.stateFromInfo(info), displayName));
    	this.getWidget().setStyleName("dbTreeItem");
        this.getWidget().setTitle(displayName);
        this.displayName = displayName;
        this.info = info;
        this.lastState = info.getState();
        this.manager = manager;
    }
    
    /**
     * Only a selection does anything. Start and delete are always enabled, stop is disabled for
     * states 0 and 2, and disable is disabled only for state 2, so an agent in state 2 gets both
     * stop and disable greyed out.
     */
    public void agentSelected(boolean selected) {
    	if (selected) {
    		StackLayoutPanel main = manager.getMainPanel();
        	main.clear();
        	manager.getMenubar().registerTreeHandler(this, "Database Instance", AGENT_OBJECT);
        	manager.getMenubar().getDeleteDatabase().setEnabled(true);
        	// state 0 is stopped, state 2 is disabled
        	manager.getMenubar().getStopAgent().setEnabled(info.getState() != 0 && info.getState() != 2);
        	manager.getMenubar().getStartAgent().setEnabled(true);
        	manager.getMenubar().getDisableAgent().setEnabled(info.getState() != 2);
    	}
    }
    
    @Override
    public void setSelected(boolean selected) {
    	// Returning early on an unchanged value stops the style from being reapplied and navTree
    	// from being re-read on repeated calls.
    	if (isSelected() == selected) {
    		return;
    	}
    	super.setSelected(selected);
    	if (selected) {
    		navTree = this.getParentItem();
    		// The selected style is put on the custom widget as well, so the composite panel shows
    		// the highlight.
    		this.getWidget().addStyleName("gwt-TreeItem-selected");
    	}
    	else {
    		this.getWidget().removeStyleName("gwt-TreeItem-selected");
    	}
    }

	@Override
	public boolean doTask(final int task) {		
		AgentInfo[] template = {};
		Vector<AgentInfo> agentVector = new Vector<AgentInfo>();
		
		// Walks exactly two levels, each direct child and that child's own children, casting every
		// item to DatabaseAgent. Two children holding three and zero sub-agents give five entries,
		// and deeper items are not collected.
		for (int i = 0; i < getChildCount(); i++) {
			DatabaseAgent rootAgent = (DatabaseAgent) getChild(i);
			agentVector.add(rootAgent.getInfo());
			for (int j = 0; j < rootAgent.getChildCount(); j++) {
				DatabaseAgent childAgent = (DatabaseAgent) rootAgent.getChild(j);
				agentVector.add(childAgent.getInfo());
			}
		}
		// The empty template lets toArray allocate an AgentInfo array sized to the vector.
		AgentInfo[] agent = agentVector.toArray(template);
		
		// Kept so the anonymous delete callback can remove this node from its parent.
		final TreeItem me = this;
		// Shared by start, stop and disable; both outcomes hide the busy indicator, and success
		// reloads the navigation tree to show the new states.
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

		if (task == START_TASK) {
			// Declining the prompt returns before the busy indicator is shown or any request is
			// sent.
			if (!Window.confirm("Are you sure you want to start the SQDRPlus Database Agents?")){ 
				return true;
			}
			BusyIndicator.busy();
			manager.getService().startAgent(manager.getSessionId(), agent, callback);
		}
		else if (task == STOP_TASK) {
			if (!Window.confirm("Are you sure you want to stop the SQDRPlus Database Agents?")){ 
				return true;
			}
			BusyIndicator.busy();
			manager.getService().stopAgent(manager.getSessionId(), agent, callback);
		}
		else if (task == DISABLE_TASK) {
			if (!Window.confirm("Are you sure you want to disable the SQDRPlus Database Agents?")){ 
				return true;
			}
			BusyIndicator.busy();
			manager.getService().disableAgent(manager.getSessionId(), agent, callback);
		}
		else if (task == DELETE_TASK) {
			// The prompt reports how many agents were collected, for example "This will delete 5
			// agents." for the two-level example above.
			if (!Window.confirm("Are you sure you want to delete the SQDRPlus Database Agents?" +
					" This will delete " + agentVector.size() + " agents.")){ 
				return true;
			}
			
			BusyIndicator.busy();
			// deleteAgent takes the agent array before the session id, the reverse of the other
			// calls. Its own callback clears the main panel and detaches this node instead of
			// refreshing the tree.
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
					if (navTree != null) {
						navTree.removeItem(me);
					}
				}
			});
		}
		// Returns true for START and for every declined prompt, and false for issued stop, disable
		// or delete requests and for any unrecognised task code.
		if (task == START_TASK) {
			return true;
		}
		return false;
	}
	
    /**
     * The icon always sits at index 0 and the name at index 1, which updateImage relies on.
     */
    private static class DataBaseWidget extends HorizontalPanel {
        
        public DataBaseWidget(int state, String displayName) {
    		add(imageForState(state));
    		add(new HTML(displayName));
    	}

    	/**
    	 * State 3 maps to the ok icon, 0 to stop and 2 to disabled; any other value falls through
    	 * to the warning icon.
    	 */
    	private Widget imageForState(int state) {
    		Images images = SQDRManager.getImages();
    		if (state == 3) {
    			return new Image(images.dbOk32());
    		}
    		else if (state == 0) {
    			return new Image(images.dbStop32());
    		}
    		else if (state == 2) {
    			return new Image(images.dbDisabled32());
    		}
    		else {
    			return new Image(images.dbWarning32());
    		}
    	}
    }


	public AgentInfo getInfo() {
		return info;
	}

	/**
	 * The icon is rebuilt only when the new state differs from lastState. The info is then stored
	 * and passed on to the summary panel, if one is attached.
	 */
	public void setInfo(AgentInfo agentInfo) {
		if (agentInfo.getState() != lastState) {
			updateImage(DatabaseAgent.stateFromInfo(agentInfo));
		}
		info = agentInfo;
		lastState = info.getState();
		if (summaryPanel != null) {
			summaryPanel.setInfo(info);
		}
	}
	
	/**
	 * Removing index 0 and inserting the new image at index 0 leaves the name label in place at
	 * index 1.
	 */
	private void updateImage(int state) {
		DataBaseWidget self = (DataBaseWidget)getWidget();
		self.remove(0);
		self.insert(self.imageForState(state), 0);
	}

}
