/*
 * Builds and maintains the navigation tree of database agents fetched from the server, and routes
 * tree selections to the selected item. populate requests the agent list and hands it to a single
 * cached callback, which rebuilds the tree under an Overview root. That callback groups agents
 * that report two or more agents per host and type, and nests child agents under their parent. A
 * one-shot timer then calls refresh every 15 seconds: an unchanged list of names updates items in
 * place, and any other list clears the tree and is rebuilt by the same callback. The agents array,
 * the groupedAgents map and the databases root are written by each rebuild and read by each
 * refresh.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

import java.util.HashMap;

public class NavigationPanel extends ScrollPanel
    implements SelectionHandler<TreeItem> {

  protected Tree tree;
  private SQDRManager manager;
  /**
   * Root Overview item; it is null until the first agent list arrives and is replaced on each
   * rebuild.
   */
  private TreeItem databases;
  private String lastString;
  private StatusPanel status;
  /**
   * Last selection accepted by onSelection; used both to ignore reselection and to restore the
   * tree when the manager refuses to let focus leave the current item.
   */
  private TreeItem lastSelection;
  private Timer timer;
  
  /**
   * Grouping items keyed by host concatenated with the agent type, e.g. host "db1" with type 6
   * gives "db16"; cleared on every rebuild so groupings never carry over.
   */
  private HashMap<String, AgentGrouping> groupedAgents = new HashMap<String, AgentGrouping>();
  /**
   * Created on first use by getCallback and reused by both populate and refresh, so every rebuild
   * runs the same code.
   */
  private AsyncCallback<AgentInfo[]> savedCallback;
  /**
   * Items indexed like the last agent list received; entries stay null for type 0 agents and for
   * children whose parent was not found, which lets refresh update items by index.
   */
  private DatabaseAgent[] agents;
  

  public NavigationPanel(SQDRManager sqdrManager) {
    super();
    tree = new Tree();
    // The panel listens to its own tree; the tree stays hidden until an agent list has been
    // loaded.
    tree.addSelectionHandler(this);
    tree.setVisible(false);
    this.add(tree);
    manager = sqdrManager;
    setStyleName("navigationPanel");
  }

  // implement selection handler for the tree
  public void onSelection(SelectionEvent<TreeItem> event) {

    StackLayoutPanel main = manager.getMainPanel();

    // This check comes before the focus check, so clicking the current item, or restoring it
    // below, does nothing.
    if (event.getSelectedItem() == lastSelection) {
      // just ignore selection of the current item
      return;
    }

    if (main != null && !manager.allowLossOfFocus()) {
      // Passing false restores the previous item without firing another selection event, so this
      // handler is not re-entered.
      tree.setSelectedItem(lastSelection, false);
      return;
    }
    lastSelection = event.getSelectedItem();


    // Menu handlers of the previous item are cleared before the new item registers its own through
    // agentSelected.
    manager.getMenubar().clearMenuHandlers(true, true);

    if (event.getSelectedItem() instanceof DatabaseAgent) {
      ((DatabaseAgent) event.getSelectedItem()).agentSelected(true);
    } else if (event.getSelectedItem() instanceof AgentGrouping) {
      ((AgentGrouping) event.getSelectedItem()).agentSelected(true);
    } else {
      // Any other item empties the main panel first; of these, only the Overview root then asks to
      // be shown.
      if (main != null)
        main.clear();

      if (event.getSelectedItem() == databases) {
        ((Overview) databases).agentSelected(true);
      }

    }
  }

  // populate the navigation Tree with the agent information
  public void populate() {
    // The old items are cleared before the request; the callback adds the new root when the agent
    // list arrives.
    tree.clear();

    BusyIndicator.busy();
    // request information from the server
    manager.getService().getAgents(manager.getSessionId(), getCallback());
    manager.getFooter().clear();

    // The footer is replaced by a fresh status panel on each populate.
    manager.getFooter().add(status = new StatusPanel(manager));
    status.populate();
    
    // First refresh runs 15 seconds after populate.
    scheduleRefresh();
  }

  /**
   * Refreshes in 15 seconds in place of any pending refresh, so only one polling chain runs. Once
   * the tree is detached the timer cancels itself and polling stops.
   */
  private void scheduleRefresh() {
    if (timer != null)
      timer.cancel();
    timer = new Timer() {

      @Override
      public void run() {
        if (!tree.isAttached()) {
          cancel();
        } else {
          refresh();
        }
      }
    };
    timer.schedule(15000);
  }

  // add a textual representation of a server instance for
  // the tree root
  protected String nameFromInstance(AgentInfo instance) {

    int type = instance.getType();

    // Grouping nodes carry their type offset by 5000 (see getCallback), so the offset is removed
    // before mapping the type. For example, 5006 maps to 6, "Oracle", and 4994 (a remote agent of
    // type -6) to 6 as well.
    if ( type > 4000) {
      type = Math.abs(type - 5000);
    }
      
    String typeName;

    if (type == 1 ) {
      typeName = "DB2 iSeries";
    } else if (type == 3 ) {
      typeName = "DB2/UDB LUW";
    } else if (type == 5 ) {
      typeName = "MS SQL Server";
    } else if (type == 6 ) {
      typeName = "Oracle";
    } else if (type == 7 ) {
      typeName = "Informix";
    } else if (type == 8 ) {
      typeName = "MySQL";
    } else if (type == 9 ) {
      typeName = "PostgreSql";
    } else {
      typeName = "Unknown";
    }

    // For example, host "db1" with type 6 yields "db1(Oracle)".
    return instance.getHost() + '(' + typeName + ')';
  }

  public void refresh() {

    // Cancels the pending timer so that manual and scheduled refreshes do not overlap.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    // The new list is compared by position and name against the one held by the Overview root:
    // equal length and equal names at every index keep the tree and update items in place,
    // anything else rebuilds it.
    manager.getService().getAgents(manager.getSessionId(), new AsyncCallback<AgentInfo[]>() {

      @Override
      public void onFailure(Throwable caught) {
        Window.alert("Request failed. \n" + caught.getMessage());
        // The tree is hidden on failure, but the next poll is still scheduled, so requests
        // continue after an error.
        tree.setVisible(false);
        scheduleRefresh();
      }

      @Override
      public void onSuccess(AgentInfo[] result) {
        
        AgentInfo[] previousResult = ((Overview) databases).getAllAgents();
        TreeItem selected = tree.getSelectedItem();
        
        boolean same = true;
        // For example, a previous list [A, B] and a new list [A, B, C] differ in length, so the
        // tree is rebuilt; [A, B] against [A, C] stops at index 1, after the item for A has
        // already been updated.
        if (result.length != previousResult.length) {
          same = false;
        }
        for (int i= 0; i < result.length && same; i++) {
          if (!result[i].getName().equals(previousResult[i].getName())) {
            same = false;
          } else {
            if (result[i].getType() != 0 && agents[i] != null) {
              // Relies on agents having the same indexing as the previous result. Type 0 entries
              // and children whose parent was not found have no item, so they are skipped.
              DatabaseAgent child = agents[i];
              child.setInfo(result[i]);
              // Only the selected item's summary panel is redrawn; other items just take the new
              // info.
              if (child == selected) {
                child.getSummaryPanel().refresh(false);
              }
            }
          }
        }
        if (same) {
          ((Overview) databases).setInfo(result);
          
          // Group states are recomputed because the updated child infos may carry new states.
          setAgentGroupingState();
        } else {
          // The rebuild goes through the cached callback, which also replaces agents,
          // groupedAgents and databases before the next comparison.
          tree.clear();
          getCallback().onSuccess(result);
        }
        // The next poll is set only after a response arrives, and scheduleRefresh replaces any
        // timer set by an overlapping refresh.
        scheduleRefresh();
      }
     
      /**
       * Updates the existing tree items in place instead of rebuilding the tree.
       */
      public void XonSuccess(AgentInfo[] result) {
        lastString = null;
        int i, j, k;
        int idx = 0;

        tree.getItemCount();

        TreeItem selected = tree.getSelectedItem();

        DatabaseAgent child = null;
        DatabaseAgent subchild = null;
        ((Overview) databases).setInfo(result);

        for (i = 0; result != null && i < result.length; i++) {
          if (result[i].getParent() == null) {
            child = idx < databases.getChildCount() ? (DatabaseAgent) databases.getChild(idx) : null;

            // entries of type 0 get no tree item of their own
            if (result[i].getType() == 0) {
              if (child != null && child.getInfo().getType() == 0)
                idx++;
            } else {
              if (child == null
                  || result[i].getName().compareTo(child.getInfo().getName()) < 0) {

                // add new item
                databases.insertItem(idx++, new DatabaseAgent(
                    makeVisibleName(result[i].getName()), result[i], manager));
              } else if (result[i].getName().equals(child.getInfo().getName())) {
                // update existing entry
                child.setInfo(result[i]);
                idx++;
                // update header if it's being displayed
                if (child == selected) {
                  child.getSummaryPanel().refresh(false);
                }
                // remove all server instances
                if (child.getChildCount() > 0) {
                   if (result[i].getChildCount() == 0) {
                     child.removeItems();
                   }
                }

              } else {
                // remove entry
                databases.removeItem(child);
              }
            }
          }
        }
        for (i = 0; result != null && i < result.length; i++) {
          String parentFound = result[i].getParent();
          if (parentFound != null) {
            child = null;
            for (j = 0; j < databases.getChildCount(); j++) {
              if (parentFound.equals(((DatabaseAgent) databases.getChild(j)).getInfo().getId())) {
                if (result[i].getSchema().equalsIgnoreCase(
                    ((DatabaseAgent) databases.getChild(j)).getInfo().getSchema())) { 
                  child = (DatabaseAgent) databases.getChild(j);
                  break;
                }
              }
            }
            if (child != null) {
              for (k = 0; k < child.getInfo().getChildCount();) {
                subchild = k < child.getChildCount() ? (DatabaseAgent) child.getChild(k) : null;
                if (subchild == null
                    || result[i].getName().compareTo(subchild.getInfo()
                        .getName()) < 0) {
                  child.insertItem(k, new DatabaseAgent(makeVisibleName(result[i]
                      .getName()), result[i], manager));
                  child.setState(true);
                  break;
                } else if (result[i].getName().equals(
                  subchild.getInfo().getName())) {
                  subchild.setInfo(result[i]);
                  if (subchild == selected) {
                    subchild.getSummaryPanel().refresh(false);
                  }
                  break;
                } else {

                  boolean found = false;

                  for (AgentInfo agent : result) {
                    if (agent.getId().equals(subchild.getInfo().getId())) {
                      found = true;
                      break;
                    }
                  }
                  if (!found) {
                    child.removeItem(subchild);
                  } else
                    k++;
                }
              }
            } else
              break; // no parent found
          }
        }

        scheduleRefresh();
      }
    });
  }

  /**
   * Derives each grouping's state from all agents under it, two levels deep: the first root
   * agent's state is taken, and any root agent or child whose state differs turns it into 4. For
   * example, states 1, 1, 1 give 1, while 1 and 2 give 4. A grouping without children keeps its
   * info unchanged.
   */
  protected void setAgentGroupingState() {
  for (AgentGrouping agentGrouping : groupedAgents.values()) {
      Short state = null;
      for (int i=0; i < agentGrouping.getChildCount();i++ ) {
        DatabaseAgent rootAgent = (DatabaseAgent) agentGrouping.getChild(i);
        if (state != null && !state.equals(rootAgent.getInfo().getState())) {
          state = (short) 4;
        } else {
          state = rootAgent.getInfo().getState();
        }
        for (int j=0; j < rootAgent.getChildCount(); j++ ) {
          DatabaseAgent agent = (DatabaseAgent) rootAgent.getChild(j);
         
          if (!state.equals(agent.getInfo().getState())) {
            state = (short) 4;
          } else {
            state = agent.getInfo().getState();
          }
        }
      }
      if (state != null) {
        AgentInfo info = agentGrouping.getInfo();
        info.setState(state);
        agentGrouping.setInfo(info);
      }
    }
    
  }

  // method used to return compressed name if necessary
  protected String makeVisibleName(String name) {
    // Returns the name unchanged; being protected, a subclass can override it to shorten labels.
    return name;
  }

  
  /**
   * Returns the last accepted selection rather than reading the tree, so a refused click never
   * shows up here.
   */
  TreeItem getCurrentSelection() {
    return lastSelection;
  }
  
  /**
   * Returns the shared rebuild callback, creating it once. Its onSuccess adds a new root without
   * removing the old one, so it relies on the tree having been cleared first, as populate and
   * refresh both do.
   */
  private AsyncCallback<AgentInfo[]> getCallback() {
    if (savedCallback == null) {
      savedCallback = new AsyncCallback<AgentInfo[]>() {
        public void onFailure(Throwable caught) {
          BusyIndicator.done();
          Window.alert("Request failed. \n" + caught.getMessage());
          // No refresh is scheduled here; populate has already set the timer.
          tree.setVisible(false);
        }
  
        @Override
        public void onSuccess(AgentInfo[] result) {
          
          BusyIndicator.done();
          
          groupedAgents.clear();
          // Sized to the full result so indexes match the result and the comparison in refresh.
          agents = new DatabaseAgent[result.length];
          
          // The root keeps the whole result, which refresh later reads back as the previous list.
          databases = new Overview(manager.getContext().getServer(), result, manager);
          tree.addItem(databases);
          lastString = null;
          
          for (int i = 0; result != null && i < result.length; i++) {
            // First pass, top-level agents of nonzero type. An agent reporting fewer than 2 agents
            // goes straight under the root. Otherwise it goes into the grouping for its host and
            // type, created with the first such agent, which keeps that agent's state until
            // setAgentGroupingState recomputes it.
            if (result[i].getType() != 0 && result[i].getParent() == null) {
              // determine if we need to add a separate grouping
              if (result[i].getAgents() < 2) {
                agents[i] = new DatabaseAgent( makeVisibleName(result[i].getName()), result[i], manager);
                databases.addItem(agents[i]);
              } else {
                String name = result[i].getHost() + result[i].getType();
                AgentGrouping container = groupedAgents.get(name);
                if (container == null) {
                  AgentInfo instance = new AgentInfo();
                  // The type is offset by 5000 so nameFromInstance can recognise a grouping and
                  // strip the offset.
                  instance.setType((short) (5000 + result[i].getType()));
                  instance.setHost(result[i].getHost());
                  instance.setState(result[i].getState());
                  container = new AgentGrouping(nameFromInstance(instance), instance, manager);
                  groupedAgents.put(name, container);
                  databases.addItem(container);
                }
                agents[i] = new DatabaseAgent(  makeVisibleName(result[i].getName()), result[i], manager);
                container.addItem(agents[i]);
              }
            }
          }
          // Second pass, once all parents exist: each child is attached under every top-level
          // agent whose id matches, whether that agent sits directly under the root or inside a
          // grouping; agents[i] keeps the last item created and stays null when no id matches.
          for (int i = 0; result != null && i < result.length; i++) {
            if (result[i].getType() != 0) {
              String parentFound = result[i].getParent();
              if (parentFound != null) {
                for (int j = 0; j < databases.getChildCount(); j++) {
                  if (databases.getChild(j) instanceof DatabaseAgent) {
                    DatabaseAgent agent = (DatabaseAgent) databases.getChild(j);
                      if (parentFound.equals(agent.getInfo().getId())) {
                        agents[i] = new DatabaseAgent( makeVisibleName(result[i].getName()), result[i], manager);
                        agent.addItem(agents[i]);
                        agent.setState(true);
                      }
                  } else {
                    for (int k=0; k < databases.getChild(j).getChildCount(); k++) {
                      DatabaseAgent agent = (DatabaseAgent) databases.getChild(j).getChild(k);
                      if (parentFound.equals(agent.getInfo().getId())) {
                        agents[i] = new DatabaseAgent( makeVisibleName(result[i].getName()), result[i], manager);
                        agent.addItem(agents[i]);
                        agent.setState(true);
                      }
                    }
                  }
                }
              }
            }
          }
          setAgentGroupingState();
          // Selecting the root fires onSelection, which shows the overview unless the root already
          // was the last selection.
          tree.setSelectedItem(databases);
          databases.setState(true);
          tree.setVisible(true);
        }
      };
    }
    return savedCallback;
  }
  
}
