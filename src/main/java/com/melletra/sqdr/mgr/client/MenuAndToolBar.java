/*
 * Builds the top navigation strip: a menu bar with Database, Resource and Support drop-downs
 * beside a toolbar of add, delete, save, undo and refresh image buttons. Most items send a
 * MenuHandler task code to one of two registered handlers: the tree handler for database and agent
 * items, and the main handler for resource items and toolbar buttons. When doTask returns false,
 * the control that sent it is disabled. Every handler-backed control starts disabled, the getters
 * hand out the live controls, and clearMenuHandlers disables them again when a handler is dropped.
 * A click made while the matching handler is null does nothing.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.PushButton;

public class MenuAndToolBar extends HorizontalPanel
{

	/**
	 * Kept only so the send-logs dialog can be given the manager.
	 */
	private SQDRManager manager;
	/**
	 * Receives the Database menu and Recovery submenu tasks; null means those items ignore clicks.
	 */
	private MenuHandler treeHandler;
	/**
	 * Receives the Resource menu and toolbar tasks; null means those controls ignore clicks.
	 */
	private MenuHandler mainHandler;
	private MenuItem addDatabase;
	private MenuItem deleteDatabase;
	private MenuItem startAgent;
	private MenuItem stopAgent;
	private MenuItem disableAgent;
	private MenuItem startAll;
	private MenuItem stopAll;
	private MenuItem offline;
	private MenuItem online;
	private MenuItem deleteGroup;
	private MenuItem deleteSub;
	private MenuItem addPub;
	private MenuItem deletePub;
	private PushButton addButton;
	private PushButton deleteButton;
	/**
	 * Object type code stored by registerMainHandler. The add and delete failure paths read it to
	 * decide which resource item to disable along with the toolbar button.
	 */
	private int mainObjectType;
	private MenuItem quiesce;
	private MenuItem setStartMode;
	private MenuItem updateDatabase;
	private PushButton refreshButton;
	private PushButton saveButton;
	private PushButton undoButton;
	private MenuItem standbyWorker;
	private MenuItem viewMetadata;

	/**
	 * The anonymous commands read fields through MenuAndToolBar.this only when clicked. Because of
	 * that, a command built here may refer to a control, such as addButton, that is assigned later
	 * in the constructor, and it is set by the time any click can run.
	 */
	public MenuAndToolBar(SQDRManager mgr)
	{

		setStyleName("navibar");
		this.manager = mgr;

		// Menu command

		Command addDatabaseCommand = new Command() {
			public void execute()
			{
				// Opens a centered selector dialog directly; no handler takes part.
				DatabaseSelector dlg = new DatabaseSelector();
				dlg.center();
			}
		};

		Command helpAboutCommand = new Command() {
			public void execute()
			{
				Window.alert("You selected a menu item!");
			}
		};

		MenuBar databaseMenu = new MenuBar(true);

		this.addDatabase = databaseMenu.addItem("Add Database", addDatabaseCommand);
		// Each tree-handler item follows the same pattern. It does nothing while treeHandler is
		// null, and a false doTask result disables only that item. The item stays disabled until
		// other code re-enables it through its getter.
		this.deleteDatabase = databaseMenu.addItem("Delete Database", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.DELETE_TASK)) {
						MenuAndToolBar.this.deleteDatabase.setEnabled(false);
					}
				}
			}
		});
		this.deleteDatabase.setEnabled(false);
		databaseMenu.addSeparator();
		this.startAgent = databaseMenu.addItem("Start/Restart Agent", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.START_TASK)) {
						MenuAndToolBar.this.startAgent.setEnabled(false);
					}
				}
			}
		});
		this.startAgent.setEnabled(false);
		this.stopAgent = databaseMenu.addItem("Stop Agent", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.STOP_TASK)) {
						MenuAndToolBar.this.stopAgent.setEnabled(false);
					}
				}
			}
		});
		this.stopAgent.setEnabled(false);
		this.disableAgent = databaseMenu.addItem("Disable Agent", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.DISABLE_TASK)) {
						MenuAndToolBar.this.disableAgent.setEnabled(false);
					}
				}
			}
		});
		this.disableAgent.setEnabled(false);
		databaseMenu.addSeparator();
		// This item sends START_TASK, the same task sent by Start Agent.
		this.startAll = databaseMenu.addItem("Start All Agents", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.START_TASK)) {
						MenuAndToolBar.this.startAll.setEnabled(false);
					}
				}
			}
		});
		this.startAll.setEnabled(false);
		this.stopAll = databaseMenu.addItem("Stop All Agents", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.STOP_TASK)) {
						MenuAndToolBar.this.stopAll.setEnabled(false);
					}
				}
			}
		});
		this.stopAll.setEnabled(false);

		databaseMenu.addSeparator();

		// Built as a separate vertical bar and nested into the Database menu below. Its items
		// still go to the tree handler.
		MenuBar recoveryMenu = new MenuBar(true);
		this.quiesce = recoveryMenu.addItem("Quiesce Agent", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.QUIESCE_TASK)) {
						MenuAndToolBar.this.quiesce.setEnabled(false);
					}
				}
			}
		});
		this.quiesce.setEnabled(false);
		this.setStartMode = recoveryMenu.addItem("Set Startup Mode...", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.CHANGE_STARTUP_MODE_TASK)) {
						MenuAndToolBar.this.setStartMode.setEnabled(false);
					}
				}
			}
		});
		this.setStartMode.setEnabled(false);
		// Passing a MenuBar instead of a Command makes this item open a cascading submenu.
		databaseMenu.addItem("Recovery", recoveryMenu);
		this.updateDatabase = databaseMenu.addItem("Update Host Components", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.treeHandler != null) {
					if (!MenuAndToolBar.this.treeHandler
							.doTask(MenuHandler.UPDATE_TASK)) {
						MenuAndToolBar.this.updateDatabase.setEnabled(false);
					}
				}
			}
		});
		this.updateDatabase.setEnabled(false);
		
		// The label comes from the message bundle. The item opens the host page base URL with a
		// query option in a new window and never goes through a handler.
		databaseMenu.addItem(SQDRManager.getMessages().certificateLinkText(), new Command() { 
            public void execute()
            {
            	Window.open(GWT.getHostPageBaseURL() + "?sqdr.option=cert", "Certificates", "");
            }                                                                                                 
        }); 

		MenuBar resourceMenu = new MenuBar(true);
		// Used by the Add Publication item and matching the add button's click handler. On failure
		// it disables the add button and, only when the main object type is PUBLICATION_OBJECT
		// (4), the Add Publication item as well.
		Command addCommand = new Command() {
				public void execute() {
					if (MenuAndToolBar.this.mainHandler != null) {
						if (!MenuAndToolBar.this.mainHandler
								.doTask(MenuHandler.ADD_TASK)) {
							MenuAndToolBar.this.addButton.setEnabled(false);
							switch (MenuAndToolBar.this.mainObjectType) {
							case MenuHandler.PUBLICATION_OBJECT:
								MenuAndToolBar.this.addPub.setEnabled(false);
								break;
							default:
								break;
							}
						}
					}
				}
			};
		// Sends DELETE_GROUP_TASK, a code distinct from DELETE_TASK. On failure only the Delete
		// Group item is disabled, and the toolbar delete button is left untouched.
		Command deleteGroupCommand = new Command() {
				public void execute() {
					if (MenuAndToolBar.this.mainHandler != null) {
						if (!MenuAndToolBar.this.mainHandler
								.doTask(MenuHandler.DELETE_GROUP_TASK)) {
							MenuAndToolBar.this.deleteGroup.setEnabled(false);
						}
					}
				}
			};
		// One instance is shared by Delete Subscription and Delete Publication. On failure it
		// disables the delete button and then the items for the current main object type. For
		// example, type 3 (SUBSCRIPTION_OBJECT) disables Delete Subscription, Online and Offline
		// together.
		Command deleteCommand = new Command() {
				public void execute() {
					if (MenuAndToolBar.this.mainHandler != null) {
						if (!MenuAndToolBar.this.mainHandler
								.doTask(MenuHandler.DELETE_TASK)) {
							MenuAndToolBar.this.deleteButton.setEnabled(false);
							switch (MenuAndToolBar.this.mainObjectType) {
							case MenuHandler.GROUP_OBJECT:
								MenuAndToolBar.this.deleteGroup
										.setEnabled(false);
								break;
							case MenuHandler.SUBSCRIPTION_OBJECT:
								MenuAndToolBar.this.deleteSub.setEnabled(false);
								MenuAndToolBar.this.online.setEnabled(false);
								MenuAndToolBar.this.offline.setEnabled(false);
								break;
							case MenuHandler.PUBLICATION_OBJECT:
								MenuAndToolBar.this.deletePub.setEnabled(false);
								break;
							default:
								break;
							}
						}
					}
				}
			};
		
		// Group deletion uses its own command, while subscription and publication deletion share
		// deleteCommand.
		this.deleteGroup = resourceMenu.addItem("Delete Group", deleteGroupCommand);
		this.deleteGroup.setEnabled(false);
		resourceMenu.addSeparator();
		this.deleteSub = resourceMenu.addItem("Delete Subscription", deleteCommand);
		this.deleteSub.setEnabled(false);
		this.online = resourceMenu.addItem("Online", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.ONLINE_TASK)) {
						MenuAndToolBar.this.online.setEnabled(false);
					}
				}
			}
		});
		this.online.setEnabled(false);
		this.offline = resourceMenu.addItem("Offline", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.OFFLINE_TASK)) {
						MenuAndToolBar.this.offline.setEnabled(false);
					}
				}
			}
		});
		this.offline.setEnabled(false);
		resourceMenu.addSeparator();
		this.addPub = resourceMenu.addItem("Add Publication", addCommand);
		this.addPub.setEnabled(false);
		// Same deleteCommand instance as Delete Subscription, so both items send DELETE_TASK, and
		// mainObjectType decides which items get disabled.
		this.deletePub = resourceMenu.addItem("Delete Publication", deleteCommand);
		this.deletePub.setEnabled(false);
		resourceMenu.addSeparator();
		this.standbyWorker = resourceMenu.addItem("Standby", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.STANDBY_TASK)) {
						MenuAndToolBar.this.standbyWorker.setEnabled(false);
					}
				}
			}
		});
		this.standbyWorker.setEnabled(false);
		resourceMenu.addSeparator();
		this.viewMetadata = resourceMenu.addItem("View Metadata", new Command() {
			public void execute()
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.VIEW_TASK)) {
						MenuAndToolBar.this.viewMetadata.setEnabled(false);
					}
				}
			}
		});
		this.viewMetadata.setEnabled(false);
		
	    // Neither Support item depends on a handler, so both stay enabled at all times.
	    MenuBar supportMenu = new MenuBar(true);
	    
	    supportMenu.addItem("Send Logs to Acmeware", new Command() { 
	        public void execute() 
	        { 
	        	// The dialog is given the manager stored at construction.
	        	SendLogsDialog dialog = new SendLogsDialog(MenuAndToolBar.this.manager);
	        	dialog.center();
	        } 
	    }); 
        supportMenu.addItem("Open Support Portal", new Command() { 
            public void execute() 
            { 
            	Window.open("http://support.acmeware.example", "Acmeware Support Portal", ""); 
            } 
        }); 
		
		// The no-argument MenuBar lays out horizontally, while the three drop-downs above were
		// built with MenuBar(true) to stack vertically.
		MenuBar menu = new MenuBar();
		MenuItem menuItem = new MenuItem("Database", databaseMenu);
		menuItem.setHeight("33px");
		menu.addItem(menuItem);
		menuItem = new MenuItem("Resource", resourceMenu);
		menuItem.setHeight("33px");
		menu.addItem(menuItem);
		menuItem = new MenuItem("Support", supportMenu); 
		menuItem.setHeight("33px");
		menu.addItem(menuItem);

		// toolbar

		HorizontalPanel toolbar = new HorizontalPanel();

		toolbar.setStyleName("SQDRToolbar");
		
		// Same logic as addCommand: on failure it disables itself, plus Add Publication when the
		// main object is a publication.
		this.addButton = new PushButton(new Image(SQDRManager.getImages().add()), new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.ADD_TASK)) {
						MenuAndToolBar.this.addButton.setEnabled(false);
						switch (MenuAndToolBar.this.mainObjectType) {
						case MenuHandler.PUBLICATION_OBJECT:
							MenuAndToolBar.this.addPub.setEnabled(false);
							break;
						default:
							break;
						}
					}
				}
			}
		});
		this.addButton.setTitle("Add");
		this.addButton.setEnabled(false);
		this.addButton.setSize("24px", "24px");
		toolbar.add(addButton);
		// On failure it disables itself and the delete item matching mainObjectType, such as
		// Delete Group for GROUP_OBJECT (1).
		this.deleteButton = new PushButton(new Image(SQDRManager.getImages().delete()), new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.DELETE_TASK)) {
						MenuAndToolBar.this.deleteButton.setEnabled(false);
						switch (MenuAndToolBar.this.mainObjectType) {
						case MenuHandler.GROUP_OBJECT:
							MenuAndToolBar.this.deleteGroup.setEnabled(false);
							break;
						case MenuHandler.SUBSCRIPTION_OBJECT:
							MenuAndToolBar.this.deleteSub.setEnabled(false);
							break;
						case MenuHandler.PUBLICATION_OBJECT:
							MenuAndToolBar.this.deletePub.setEnabled(false);
							break;
						default:
							break;
						}	
					}
				}
			}
		});
		this.deleteButton.setTitle("Delete");
		this.deleteButton.setEnabled(false);
		this.deleteButton.setSize("24px", "24px");
		toolbar.add(deleteButton);
		
		// Sends SAVE_TASK to the main handler. Like the other buttons, it starts disabled and at
		// 24 by 24 pixels.
		this.saveButton = new PushButton(new Image(SQDRManager.getImages().save()), new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.SAVE_TASK)) {
						MenuAndToolBar.this.refreshButton.setEnabled(false);
					}
				}
			}
		});
		this.saveButton.setTitle("Save");
		this.saveButton.setEnabled(false);
		this.saveButton.setSize("24px", "24px");
		toolbar.add(saveButton);

		// Sends UNDO_TASK to the main handler.
		this.undoButton = new PushButton(new Image(SQDRManager.getImages().undo()), new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.UNDO_TASK)) {
						MenuAndToolBar.this.refreshButton.setEnabled(false);
					}
				}
			}
		});
		this.undoButton.setTitle("Undo");
		this.undoButton.setEnabled(false);
		this.undoButton.setSize("24px", "24px");
		toolbar.add(undoButton);
	
		// Sends REFRESH_TASK and disables itself when the main handler returns false.
		this.refreshButton = new PushButton(new Image(SQDRManager.getImages().refresh()), new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				if (MenuAndToolBar.this.mainHandler != null) {
					if (!MenuAndToolBar.this.mainHandler
							.doTask(MenuHandler.REFRESH_TASK)) {
						MenuAndToolBar.this.refreshButton.setEnabled(false);
					}
				}
			}
		});
		this.refreshButton.setTitle("Refresh");
		this.refreshButton.setEnabled(false);
		this.refreshButton.setSize("24px", "24px");
		toolbar.add(refreshButton);

		// Add both to the menuAndToolBar
		this.add(menu);
		menu.setHeight("39px");
		this.add(toolbar);
		toolbar.setHeight("28px");
	}
	
	/**
	 * Returns the live widget held in the bar, so enabling or disabling the returned item changes
	 * what the user sees.
	 */
	public MenuItem getViewMetadata()
	{
		return viewMetadata;
	}

	/**
	 * The flags choose which side to drop. The tree side nulls treeHandler and disables six
	 * database items. The main side nulls mainHandler and disables the resource items and all five
	 * toolbar buttons.
	 */
	public void clearMenuHandlers(boolean treeHandler, boolean mainHandler)
	{
		if (treeHandler) {
			this.treeHandler = null;
			this.startAll.setEnabled(false);
			this.stopAll.setEnabled(false);
			this.startAgent.setEnabled(false);
			this.stopAgent.setEnabled(false);
			this.deleteDatabase.setEnabled(false);
			this.updateDatabase.setEnabled(false);
		}
		if (mainHandler) {
			this.mainHandler = null;
			this.deleteGroup.setEnabled(false);
			this.deleteSub.setEnabled(false);
			this.online.setEnabled(false);
			this.offline.setEnabled(false);
			this.addPub.setEnabled(false);
			this.deletePub.setEnabled(false);
			this.addButton.setEnabled(false);
			this.deleteButton.setEnabled(false);
			this.saveButton.setEnabled(false);
			this.undoButton.setEnabled(false);
			this.refreshButton.setEnabled(false);
			this.standbyWorker.setEnabled(false);
			this.viewMetadata.setEnabled(false);
		}
	}

	/**
	 * Clears every handler that is currently set, the main handler included, before storing the
	 * new tree handler. If both are set, this calls clearMenuHandlers(true, true), so mainHandler
	 * stays null until registerMainHandler runs again.
	 */
	public void registerTreeHandler(MenuHandler treeHandler, String name,
			int type)
	{
		clearMenuHandlers(this.treeHandler != null, this.mainHandler != null);
		this.treeHandler = treeHandler;
	}

	/**
	 * Only the main side is cleared, so the tree handler survives. The type is stored for the add
	 * and delete failure paths.
	 */
	public void registerMainHandler(MenuHandler mainHandler, String name,
			int type)
	{
		if (this.mainHandler != null) {
			clearMenuHandlers(false, true);
		}
		this.mainHandler = mainHandler;
		this.mainObjectType = type;
	}

	public MenuItem getDeleteDatabase() 
	{
		return deleteDatabase;
	}

	public MenuItem getUpdateDatabase() 
	{
		return updateDatabase;
	}

	public MenuItem getStartAgent()
	{
		return startAgent;
	}

	public MenuItem getStopAgent() {
		return stopAgent;
	}

	public MenuItem getOffline() {
		return offline;
	}

	public MenuItem getOnline() {
		return online;
	}

	public MenuItem getDeleteGroup() 
	{
		return deleteGroup;
	}

	public MenuItem getDeleteSub() {
		return deleteSub;
	}

	public MenuItem getAddPub() {
		return addPub;
	}

	public MenuItem getDeletePub() {
		return deletePub;
	}

	public PushButton getAddButton() {
		return addButton;
	}

	public PushButton getDeleteButton() {
		return deleteButton;
	}

	public MenuItem getQuiesce() {
		return quiesce;
	}

	public MenuItem getSetStartMode() {
		return setStartMode;
	}

	public PushButton getRefreshButton() {
		return refreshButton;
	}

	public PushButton getSaveButton() 
	{
		return saveButton;
	}

	public PushButton getUndoButton() 
	{
		return undoButton;
	}

	public MenuItem getStandbyItem() 
	{
		return standbyWorker;
	}

	public MenuItem getDisableAgent()
	{
		return disableAgent;
	}

}
