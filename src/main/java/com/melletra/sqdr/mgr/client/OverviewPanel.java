/*
 * Lists the registered agents in a seven-column cell table inside a scrollable panel. The
 * constructor builds the columns and sizes the table from the initial AgentInfo array. An
 * AsyncDataProvider bound to the table calls refresh whenever GWT reports a range change. refresh
 * draws whatever array setInfo last stored, so callers replace the array with setInfo before
 * refreshing. The first refresh call, whatever triggers it, only clears a flag and draws nothing.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;

import java.util.Arrays;
import java.util.List;

public class OverviewPanel extends ScrollPanel implements StackPanelSubPanel {
	private SQDRManager manager;
	/**
	 * Array drawn by refresh; it may be null or empty at construction and is replaced only through
	 * setInfo.
	 */
	private AgentInfo[] info;
	private CellTable<AgentInfo> table;
	/**
	 * True until the first refresh call, which returns before touching the rows.
	 */
	private boolean firstTime =  true;

	public OverviewPanel(AgentInfo[] agentInfo, SQDRManager mgr) {		
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setHeight("100%");

		manager =  mgr;

		info = agentInfo;
		
		// Initialize the table resources.
		table = new CellTable<AgentInfo>(20, GWT.<TableResources>create(TableResources.class));
		table.setWidth("100%");

		TextColumn<AgentInfo> nameColumn = new TextColumn<AgentInfo>() {
			@Override
			public String getValue(AgentInfo agent) {
				return agent.getName();
			}
		};
		TextColumn<AgentInfo> databaseColumn = new TextColumn<AgentInfo>() {
			@Override
			public String getValue(AgentInfo agent) {
				return agent.getDatabase();
			}
		};
		TextColumn<AgentInfo> typeColumn = new TextColumn<AgentInfo>() {
			@Override
			public String getValue(AgentInfo agent) {
				// A negative type marks a remote agent, so the sign is dropped here and only the
				// magnitude picks the label: -9 and 9 both give PostgreSql, and remoteColumn
				// reports the sign.
				int type = agent.getType();
				if (type < 0)
					type = -type;
				if (type == 1) 
					return "DB2 iSeries";
				else if (type == 3) 
					return "DB2/UDB LUW";
				else if (type == 5) 
					return "MS SQL Server";
				else if (type == 6) 
					return "Oracle";
				else if (type == 7) 
					return "Informix";
				else if (type == 8) 
					return "MySQL";
				else if (type == 9) 
					return "PostgreSql";
				else if (type == 0) 
					return "Launch Agent";
				else
					return "<Unknown>";
			}
		};
		TextColumn<AgentInfo> remoteColumn = new TextColumn<AgentInfo>() {
			@Override
			public String getValue(AgentInfo agent) {
				int type = agent.getType();
				// Only the sign counts here: -9 gives Remote, while 9 and 0 both give Local.
				if (type < 0) 
					return "Remote";
				else
					return "Local";
			}
		};
		TextColumn<AgentInfo> hostColumn = new TextColumn<AgentInfo>() {
			@Override
			public String getValue(AgentInfo agent) {
				return agent.getHost();
			}
		};
		TextColumn<AgentInfo> controlDbColumn = new TextColumn<AgentInfo>() {
			@Override
			public String getValue(AgentInfo agent) {
				// The agent schema is appended in parentheses unless it equals SQDR exactly
				// (case-sensitive): control DB X with schema ABC shows X(ABC), and with schema
				// SQDR shows X.
				return agent.getControldb() + (agent.getAgentschema().equals("SQDR") ? "" : "(" + agent.getAgentschema() + ")");
			}
		};
		TextColumn<AgentInfo> directoryColumn = new TextColumn<AgentInfo>() {
			@Override
			public String getValue(AgentInfo agent) {
				return agent.getDirectory();
			}
		};
		
		// Header order differs from declaration order, because Control DB is placed before Host.
		table.addColumn(nameColumn, "Name");
		table.addColumn(databaseColumn, "Database");
		table.addColumn(typeColumn, "Type");
		table.addColumn(remoteColumn, "Location");
		table.addColumn(controlDbColumn, "Control DB");
		table.addColumn(hostColumn, "Host");
		table.addColumn(directoryColumn, "Home Directory");
		// Widths are percentages of the table, which is itself set to 100% above.
		table.setColumnWidth(nameColumn, 20.0, Style.Unit.PCT);
		table.setColumnWidth(databaseColumn, 13.0, Style.Unit.PCT);
		table.setColumnWidth(typeColumn, 11.0, Style.Unit.PCT);
		table.setColumnWidth(remoteColumn, 8.0, Style.Unit.PCT);
		table.setColumnWidth(controlDbColumn, 12.0, Style.Unit.PCT);
		table.setColumnWidth(hostColumn, 17.0, Style.Unit.PCT);
		table.setColumnWidth(directoryColumn, 20.0, Style.Unit.PCT);
		// With no agents yet, 20 placeholder rows are reported as an inexact count. With agents,
		// the count is exact and the visible range covers every one, so 35 agents give range 0 to
		// 35 even though the page size passed to the constructor is 20.
		if (info == null || info.length == 0) {
			table.setRowCount(20, false);  // Row count not yet known
			table.setVisibleRange(0, 20);
		}
		else {
			table.setRowCount(info.length, true);
			table.setVisibleRange(0, info.length);
		}

        // The requested range is never read: any range change redraws the whole array through
        // refresh(false), which leaves the menu handlers alone.
        AsyncDataProvider<AgentInfo> dataProvider = new AsyncDataProvider<AgentInfo>() {
        	// Invoked by GWT when the visible range of the table changes
            @Override
            protected void onRangeChanged(HasData<AgentInfo> display) {
            	refresh(false);
            }
        };

        // Connect the list to the SQDR data provider.
        dataProvider.addDataDisplay(table);
		
		vp.add(table);
		add(vp);
	}
	
	@Override
	public void refresh(boolean registerActions) {
		// Menu handlers are cleared only when the caller asks for it, before the first-call check,
		// so this happens even on the call that draws nothing.
		if (registerActions)
        	manager.getMenubar().clearMenuHandlers(false, true);
		if (firstTime)  {
			firstTime = false;
			return; // Nothing to show the first time
		}
		// An exact count and a range spanning the whole array put every agent on one page, and
		// setRowData from index 0 replaces the rows shown there.
		table.setRowCount(info.length, true);
		table.setVisibleRange(0, info.length);
        // Push the data into the widget. Set a new array, removing existing rows.
        List<AgentInfo> workerDetails = Arrays.asList(info);
        table.setRowData(0, workerDetails);
	}
	/**
	 * Stores the reference for the next refresh without redrawing.
	 */
	void setInfo(AgentInfo[] info) {
		this.info = info;
	}

}
