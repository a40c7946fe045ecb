/*
 * Shows task history rows in a CellTable that grows by polling the server. populate asks
 * getTaskHistory for rows and places the returned ones above those already shown. It then
 * reschedules itself after 5 seconds on success or 10 seconds on failure, so a single call keeps
 * polling until the panel is detached. The constructor builds only an empty table; rows appear
 * only after populate is called while the panel is attached.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ScrollPanel;

import java.util.Arrays;
import java.util.List;

public class StatusPanel extends ScrollPanel {

	private SQDRManager manager;
	private CellTable<Status> table;
	
	public StatusPanel(SQDRManager mgr) {
		setWidth("100%");
		setHeight("100%");
		manager = mgr;
        TableResources tableresource = GWT.create(TableResources.class);
		// The page size is 100, but populate widens the visible range to cover every row held.
		table = new CellTable<Status>(100,tableresource);
		table.setWidth("100%");
		table.setHeight("9em");
		
		TextColumn<Status> taskColumn = new TextColumn<Status>() {
			@Override
			public String getValue(Status stat) {
				return stat.getTask();
			}
		};
		
		TextColumn<Status> objectColumn = new TextColumn<Status>() {
			@Override
			public String getValue(Status stat) {
				return stat.getObject();
			}
		};
		
		TextColumn<Status> statusColumn = new TextColumn<Status>() {
			@Override
			public String getValue(Status stat) {
				return stat.getStatus();
			}
		};
		
		TextColumn<Status> userColumn = new TextColumn<Status>() {
			@Override
			public String getValue(Status stat) {
				return stat.getUser();
			}
		};
		
		TextColumn<Status> timestampColumn = new TextColumn<Status>() {
			@Override
			public String getValue(Status stat) {
				return stat.getWhen();
			}
		};
		
		table.addColumn(taskColumn, "Task");
		table.addColumn(objectColumn, "Object");
		table.addColumn(statusColumn, "Status");
		table.addColumn(userColumn, "User");
		table.addColumn(timestampColumn, "Initiated");

		table.setColumnWidth(taskColumn, 35.0, Style.Unit.PCT);
		table.setColumnWidth(objectColumn, 10.0, Style.Unit.PCT);
		table.setColumnWidth(statusColumn, 10.0, Style.Unit.PCT);
		table.setColumnWidth(userColumn, 10.0, Style.Unit.PCT);
		table.setColumnWidth(timestampColumn, 15.0, Style.Unit.PCT);
		
		table.setRowCount(0,true);
		table.setVisibleRange(0,100);
		table.setRowData(Arrays.asList(new Status[0]));
		this.add(table);
	}
	
	void populate(){
		// A detached panel returns without rescheduling, which is what ends the polling loop.
		if (!this.isAttached()){
			return;
		}
		manager.getService().getTaskHistory(manager.getSessionId(), new AsyncCallback<Status[]>() {
			
			@Override
			public void onFailure(Throwable caught) {
				new Timer(){
					@Override
					public void run() {
						populate();
					}
				}.schedule(10000);
			}

			@Override
			public void onSuccess(Status[] result) {
				int originalCount = 0;
				int rows = result.length;
				// An empty reply leaves the table unchanged and only reschedules.
				if (rows > 0){
					originalCount = table.getRowCount();
					rows += originalCount;
			        table.setRowCount(rows,true);
			        // Widening the visible range to all rows keeps everything on one page, so
			        // getVisibleItems returns every row that was already shown.
			        table.setVisibleRange(0,rows);
			        Status[] existing = table.getVisibleItems().toArray(new Status[0]);
			        Status[] newBacker = new Status[rows];
			        // Returned rows go first, e.g. 3 shown plus 2 returned gives 5 rows with the 2
			        // returned on top.
			        System.arraycopy(result, 0, newBacker, 0, result.length);
			        System.arraycopy(existing, 0, newBacker, result.length, existing.length);
					List<Status> recent = Arrays.asList(newBacker);
			        table.setRowData(0,recent);
				}					
				new Timer(){
					@Override
					public void run() {
						populate();
					}
				}.schedule(5000);
			}
		});
	}

}
