/*
 * Shows an agent's worker status rows in a checkbox table and runs worker operations on the
 * checked rows. An AsyncDataProvider calls refresh on each range change, and refresh fetches
 * WorkerDetail rows from the service and enables or disables menu items according to particular
 * rows. Checking a row adjusts checkCount and the Standby, Offline and View Metadata menu items.
 * doTask sends the checked component names for standby, offline or metadata download, and after a
 * successful standby or offline call it resets checkCount and reloads. firstTime and checkCount
 * together make the first refresh, and any refresh while rows are checked, leave the table
 * untouched.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;

import java.util.Arrays;
import java.util.List;

public class AgentSummary extends ScrollPanel implements StackPanelSubPanel, MenuHandler {
	private SQDRManager manager;
	private AgentInfo info;
	private CellTable<WorkerDetail> table;
	/**
	 * Cleared by the first refresh call, which loads nothing.
	 */
	private boolean firstTime = true;
	private Column<WorkerDetail, Boolean> checkboxColumn;
	/**
	 * Taken from the first row of each non-empty load; it allows worker rows to be checked and
	 * gates the Standby item.
	 */
	protected boolean usingHA;
	/**
	 * Number of checked rows, raised and lowered by the checkbox updater and reset to 0 after a
	 * successful standby or offline call. doTask uses it to size the array of workers it sends.
	 */
	protected int checkCount;
	 
	public AgentSummary(AgentInfo agentInfo, SQDRManager mgr) {
		
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setHeight("100%");
		
		this.manager = mgr;
		this.info = agentInfo;
		
		// Page size of 20 rows, with styling resources created through GWT deferred binding.
		table = new CellTable<WorkerDetail>(20, (TableResources) GWT.create(TableResources.class));
	    table.setWidth("100%");
		
	    // CheckboxCell(true, false) depends on selection but does not handle it, so the checkbox
	    // value comes from each row's own checked flag.
	    checkboxColumn = new Column<WorkerDetail, Boolean>(new CheckboxCell(true, false)) {
			@Override
			public Boolean getValue(WorkerDetail object) {
				return object.isChecked();
			}
		};
		checkboxColumn.setFieldUpdater(new FieldUpdater<WorkerDetail, Boolean>() {
	        @Override
	        public void update(int index, WorkerDetail object, Boolean value) {
	        	// Only rows whose status name is "worker status", ignoring case, can change, and
	        	// only when the agent is HA-capable or its type is 1. Other clicks only raise an
	        	// alert and leave the flag and count unchanged; unchecking one of two checked
	        	// rows, for example, takes checkCount from 2 to 1.
	        	if ((usingHA || info.getType() == 1) && object.getStatusname().equalsIgnoreCase("worker status")) {
	        		object.setChecked(value);
	        		checkCount += (value.booleanValue()? 1 : -1);
	        	}
	        	else if (object.getStatusname().equalsIgnoreCase("worker status")) {
	        		Window.alert("Only Log Reader Workers on agents configured for High Availabilty Failover can be selected for \"Standby\".");
	        	}
	        	else {
	        		Window.alert("No operations defined for this type of Object.");
	        	}
	            table.redraw();
	            // After each click the menu is recomputed: Standby needs a checked row and HA,
	            // Offline needs any checked row, and View Metadata needs a checked row on a type 1
	            // agent.
	            manager.getMenubar().getStandbyItem().setEnabled(checkCount > 0 && usingHA);
	            manager.getMenubar().getOffline().setEnabled(checkCount > 0);
	            manager.getMenubar().getViewMetadata().setEnabled(checkCount > 0 && info.getType() == 1);
	        }
		});
		
		TextColumn<WorkerDetail> componentColumn = new TextColumn<WorkerDetail>() {
			  @Override
			  public String getValue(WorkerDetail wd) {
				  return wd.getComponent();
			  }
		};
		
		TextColumn<WorkerDetail> nameColumn = new TextColumn<WorkerDetail>() {
			  @Override
			  public String getValue(WorkerDetail wd) {
			    return wd.getStatusname();
			  }
		};
		
		TextColumn<WorkerDetail> stateColumn = new TextColumn<WorkerDetail>() {
			  @Override
			  public String getValue(WorkerDetail wd) {
			    return wd.getValue();
			  }
		};
		
		TextColumn<WorkerDetail> lastColumn = new TextColumn<WorkerDetail>() {
			  @Override
			  public String getValue(WorkerDetail wd) {
			    return wd.getUpdated();
			  }
		};

		TextColumn<WorkerDetail> positionColumn = new TextColumn<WorkerDetail>() {
			  @Override
			  public String getValue(WorkerDetail wd) {
			    return wd.getPosition();
			  }
		};
				
		table.addColumn(checkboxColumn);
		table.addColumn(componentColumn, "Component");
		table.addColumn(nameColumn, "Name");
		table.addColumn(stateColumn, "Status");
		table.addColumn(positionColumn, "Log Position");
		table.addColumn(lastColumn, "Last Update");
		
		table.setColumnWidth(checkboxColumn, 5, Style.Unit.PCT);
		table.setColumnWidth(componentColumn,  22, Style.Unit.PCT);
		table.setColumnWidth(nameColumn,  11, Style.Unit.PCT);
		table.setColumnWidth(stateColumn,  14, Style.Unit.PCT);
		table.setColumnWidth(positionColumn,  34, Style.Unit.PCT);  
		table.setColumnWidth(lastColumn,  14, Style.Unit.PCT);
		  
		// Set the total row count. This isn't strictly necessary, but it
		// affects paging calculations, so its good habit to keep the row count
		// up to date.
		table.setRowCount(20, false);
	    
		table.setVisibleRange(0, 20);
		
		// Attaching the table triggers the first range change, so the first refresh comes from
		// here and only clears firstTime.
		AsyncDataProvider<WorkerDetail> dataProvider = new AsyncDataProvider<WorkerDetail>() {
			  @Override
			  protected void onRangeChanged(HasData<WorkerDetail> display) {
				  	refresh(false);
			    }
		};
		dataProvider.addDataDisplay(table);
		
		vp.add(table);
		add(vp);
		final ScrollPanel ourWidget = this;
	}

	@Override
	public void refresh(boolean registerActions) {
		if (registerActions) {
			manager.getMenubar().registerMainHandler(this, "Worker", WORKER_OBJECT);
		}
		// the first call and calls while workers are checked do not reload the table
		if (!firstTime && checkCount == 0) {
			// In state 3 the menu items are set directly and the table is emptied without asking
			// the service.
			if (info.getState() == 3) {
				manager.getMenubar().getStartAgent().setEnabled(true);
				manager.getMenubar().getStopAgent().setEnabled(false);
				manager.getMenubar().getDisableAgent().setEnabled(false);
				manager.getMenubar().getSetStartMode().setEnabled(true);
				manager.getMenubar().getUpdateDatabase().setEnabled(info.getType() == 1);
				table.setRowCount(0, true);
				return;
			}
			// The reply arrives asynchronously, so menu updates and row data are applied in the
			// callback after refresh has returned.
			manager.getService().getWorkerDetail(info, manager.getSessionId(), new AsyncCallback<WorkerDetail[]>() {

				@Override
				public void onFailure(Throwable caught) {
					table.setRowCount(0, true);
					Window.alert("Request failed. \n" + caught.getMessage());
				}

				@Override
				public void onSuccess(WorkerDetail[] result) {
					// A null or empty reply becomes an empty array, so setRowData below clears the
					// table.
					if (result == null || result.length == 0) {
						table.setRowCount(0, true);
						result = new WorkerDetail[0];
					}
					else {
						// The total row count and the HA flag both come from the first row rather
						// than from the array length.
						table.setRowCount(result[0].getCount(), true);
						usingHA = result[0].isHaFailoverCapable();
					}
					// Widens the visible range to the number of rows returned, so a reply of 25
					// rows is not cut to the initial 20.
					table.setVisibleRange(0, result.length);
				    
				    List<WorkerDetail> workerDetails = Arrays.asList(result);

					// For agents with a negative type, the Capture Agent / Server Status row
					// drives the menu; otherwise the Agent / TCP Listener row does. If several
					// rows match, the last one wins.
					for (WorkerDetail detail: result) {
						if (info.getType() < 0) {
							if (detail.getComponent().equalsIgnoreCase("Capture Agent") &&
								detail.getStatusname().equalsIgnoreCase("Server Status")) {
								manager.getMenubar().getDisableAgent().setEnabled(false);

								// Values other than Running or Stopped leave start and stop as
								// they were, while disable is turned off in every case.
								if (detail.getValue().equalsIgnoreCase("Running")) {
									manager.getMenubar().getStartAgent().setEnabled(false);
									manager.getMenubar().getStopAgent().setEnabled(true);
								}
								else if (detail.getValue().equalsIgnoreCase("Stopped")) {
									manager.getMenubar().getStartAgent().setEnabled(true);
									manager.getMenubar().getStopAgent().setEnabled(false);
								}
							}
						}
						else if (detail.getComponent().equalsIgnoreCase("Agent") &&
								detail.getStatusname().equalsIgnoreCase("TCP Listener")) {
							// Active enables quiesce and disables set start mode and update
							// database; any other value reverses those, with update database
							// enabled only for type 1.
							if (detail.getValue().equalsIgnoreCase("Active")) {
								manager.getMenubar().getStartAgent().setEnabled(true);
								manager.getMenubar().getStopAgent().setEnabled(true);
								manager.getMenubar().getDisableAgent().setEnabled(true);
								manager.getMenubar().getSetStartMode().setEnabled(false);
								manager.getMenubar().getUpdateDatabase().setEnabled(false);
								manager.getMenubar().getQuiesce().setEnabled(true);
							}
							else {
								manager.getMenubar().getStartAgent().setEnabled(true);
								manager.getMenubar().getStopAgent().setEnabled(true);
								manager.getMenubar().getDisableAgent().setEnabled(true);
								manager.getMenubar().getSetStartMode().setEnabled(true);
								manager.getMenubar().getQuiesce().setEnabled(false);
								manager.getMenubar().getUpdateDatabase().setEnabled(info.getType() == 1);
							}
						}
					}
					  // Push the data into the widget.
				    table.setRowData(0, workerDetails);
				}
			});
			return;
		}
		firstTime = false;
	}

	@Override
	public boolean doTask(int task) {
		// Other task codes return true without any action.
		if (task == VIEW_TASK || task == STANDBY_TASK || task == OFFLINE_TASK) {
			// Holds the component names of the checked visible rows in table order, and the loop
			// stops once checkCount names have been collected.
			String[] workers = new String[checkCount];
			int i = 0;
			for (WorkerDetail worker: table.getVisibleItems()) {
				if (!worker.isChecked()) {
					continue;
				}
				workers[i++] = worker.getComponent();
				if (i >= workers.length) {
					break;
				}
			}
			// Viewing skips the confirmation. The prompt's wording follows the count, so two rows
			// sent to standby read "set workers in Standby mode".
			if (task == VIEW_TASK) {
				return doView(workers);
			}
			else if (!Window.confirm("Are you sure you want to set worker" + (checkCount > 1? "s " : " ") + (task == STANDBY_TASK? "in Standby mode" : "offline") + "?")) {
				return true;
			}
			else {
				BusyIndicator.busy();
				if (task == STANDBY_TASK) {
					manager.getService().setWorkerStandbyMode(info, manager.getSessionId(), workers, new AsyncCallback<String>() {
						@Override
						public void onFailure(Throwable caught) {
							BusyIndicator.done();
							Window.alert("Standby request failed. \n" + caught.getMessage());
						}

						@Override
						public void onSuccess(String result) {
							BusyIndicator.done();
							// Resetting the count first matters, because refresh does not reload
							// while any row is counted as checked.
							checkCount = 0;
							refresh(false);
						}
					});
				}
				else {
					manager.getService().offlineWorker(info, manager.getSessionId(), workers, new AsyncCallback<Integer>() {
						@Override
						public void onFailure(Throwable caught) {
							BusyIndicator.done();
							Window.alert("Offline request failed. \n" + caught.getMessage());
						}

						@Override
						public void onSuccess(Integer result) {
							BusyIndicator.done();
							checkCount = 0;
							refresh(false);
						}
					});
				}
				// Returns false once a standby or offline request has been sent, and true for a
				// declined prompt or a view.
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	/**
	 * Passes -1L as the extra argument. A non-empty result is treated as a file name under
	 * downloads/ relative to the host page and offered in a dialog, while a null or empty result
	 * shows nothing.
	 */
	private boolean doView(String[] workers) {
		BusyIndicator.busy();
		manager.getService().getWorkerMetadata(info, manager.getSessionId(), workers, -1L, new AsyncCallback<String>() {

			@Override
			public void onFailure(Throwable caught) {
				BusyIndicator.done();
				Window.alert("Failed to Retrieve Worker Metadata: " + caught.getMessage());
			}

			@Override
			public void onSuccess(String result) {
				BusyIndicator.done();
				if (result != null && result.length() > 0) {
					String link = GWT.getHostPageBaseURL() + "downloads/" + result;
					(new SaveMetadataDialog(link, result)).center();
				}
			}
			
		});
		return true;
	}

	/**
	 * Only replaces the stored info; the next refresh or action uses the new value.
	 */
	public void setInfo(AgentInfo info) {
		this.info = info;
	}
	
	/**
	 * Cancel only hides the dialog; Download hides it and then opens the link.
	 */
	public class SaveMetadataDialog extends DialogBox {
		private Button saveButton;
		private Button cancelButton;
		
		public SaveMetadataDialog(final String link, final String title) {
			setText("Download " + title);
			cancelButton = new Button("Cancel");
			cancelButton.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					hide();
				}
			});
			saveButton = new Button("Download");
			saveButton.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					hide();
					// The title doubles as the target window name, and an empty features string
					// leaves window options to the browser.
					Window.open(link, title, "");
				}
			});
			HorizontalPanel inner = new HorizontalPanel();
			inner.setSpacing(25);
			inner.add(cancelButton);
			inner.add(saveButton);
			this.add(inner);
		}
		
	}

}
