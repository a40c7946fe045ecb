package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * This class manages the interface elements providing access to local log and trace files.
 *
 * <p>The logs and traces are viewable from this panel along with user controls for managing the display.
 */
public class DiagnosticPanel extends ScrollPanel implements StackPanelSubPanel, MenuHandler{
	
	/**
	 * For global access to the application resources.
	 */
	private SQDRManager manager;
	
	/**
	 * Information about the SQDR agent we are managing.
	 */
	private AgentInfo info;
	
	/**
	 * Table containing currently loaded log records.
	 */
	private CellTable<LogRecord> table;
	
	/**
	 * When true then this panel is making it's first appearance.
	 */
	private boolean firstTime = true;
	
	/**
	 * The 'Refresh' button on the interface.
	 */
	private Button refreshButton;
	
	/**
	 * Label informing user of latest server read time.
	 */
	private Label updateLabel;
	
	/**
	 * Create a new panel to manage diagnostic log files.
	 * 
	 * @param agentInfo the agent we are going to contact
	 * @param mgr       an instance of the {@link SQDRManager}
	 */
	public DiagnosticPanel(AgentInfo agentInfo, SQDRManager mgr) {
		
		// The panel is built as a vertical stack: a status row on top, then the record table, and
		// the whole stack sits inside this scroll panel.
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setHeight("100%");
		
		this.manager = mgr;
		this.info = agentInfo;
		// The table pages 20 rows at a time by default, but refresh widens the visible range to
		// every loaded row, so this size only matters before the first load.
		this.table = new CellTable<LogRecord>(20, (CellTable.Resources) GWT.create(TableResources.class));
		table.setWidth("100%");
		
		// Add a text column to show the level of each log record.
		TextColumn<LogRecord> levelColumn = new TextColumn<LogRecord>() {
			@Override
			public String getValue(LogRecord record){ 
				return record.getLevel();
			}
		};
		
		TextColumn<LogRecord> valueColumn = new TextColumn<LogRecord>() {
			@Override
			public String getValue(LogRecord record){
				return record.getDetail();
			}
		};
		
		TextColumn<LogRecord> timestampColumn = new TextColumn<LogRecord>() {
			@Override
			public String getValue(LogRecord record){
				return record.getTimestamp();
			}
		};
		
		table.addColumn(levelColumn,"Level");
		table.addColumn(valueColumn,"Message");
		table.addColumn(timestampColumn,"Timestamp");
		
		// The three widths add up to 100 percent, so changing one means adjusting another.
		table.setColumnWidth(levelColumn, 5.0, Style.Unit.PCT);
		table.setColumnWidth(valueColumn, 80.0, Style.Unit.PCT);
		table.setColumnWidth(timestampColumn, 15.0, Style.Unit.PCT);
		
		// Starting with an exact count of zero shows an empty table instead of a loading indicator
		// until the first read completes.
		table.setRowCount(0, false);
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setWidth("100%");
		hp.setSpacing(2);
		this.refreshButton = new Button("Refresh");
		// This button is created but never added to a panel here, so its handler only runs if the
		// button is placed somewhere else.
		refreshButton.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				
				BusyIndicator.busy();
				DiagnosticPanel.this.refresh(false);
			}
		});
		
		this.updateLabel = new Label();
		updateLabel.setText(" ");
		
		hp.add(updateLabel);
		vp.add(hp);
		
		// This provider does nothing when the range changes; rows are pushed only from refresh, so
		// paging or scrolling never requests more data.
		AsyncDataProvider<LogRecord> dataProvider = new AsyncDataProvider<LogRecord>(){
							
			@Override
			protected void onRangeChanged(HasData<LogRecord> display) {}
	
		};
		
		
		dataProvider.addDataDisplay(table);
		vp.add(table);
		add(vp);
	}

	@Override
	public void refresh(boolean registerActions) {
		
		if (registerActions) {
		
			// Menu actions are registered only when the caller asks for it, so a refresh from the
			// button or from doTask does not register the handler again.
			manager.getMenubar().registerMainHandler(this, "Log", OTHER_OBJECT);
			manager.getMenubar().getRefreshButton().setEnabled(true);
		}
		
		final ScrollPanel ourWidget = this;
		// The button stays disabled until one of the callbacks re-enables it, so a second read
		// cannot overlap the first.
		this.refreshButton.setEnabled(false);
		// An agent type of 0 reads the launcher log and any other type reads the capture agent
		// log.
		manager.getService().readLogFile(info, manager.getSessionId(), info.getType() != 0 ? "capture_agent0.log" : "sq_launcher0.log", new AsyncCallback<LogSummary>() {
			
			@Override
			public void onFailure(Throwable caught) {
				
				// On failure the table is emptied, so the next successful read starts from a row
				// count of zero.
				table.setRowCount(0, true);
				updateLabel.setText(" ");
				
				BusyIndicator.done();
				Window.alert("Request failed. \n" + caught.getMessage());
				refreshButton.setEnabled(true);
			}
	
			@Override
			public void onSuccess(LogSummary result) {
				
				BusyIndicator.done();
				// A null result is treated as a new, empty file, which clears the table.
				if (result == null) {
					result = new LogSummary();
					result.setNewFile(true);
					result.setRecords(new LogRecord[] {});
				}

				updateLabel.setText("Retrieved: " + 
						DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_MEDIUM).format(new Date()));

				int originalCount = 0;
				int rows = result.getRecords().length;

				// When the file is not new, the result holds only records added since the last
				// read, so they go after the rows already shown. For example, 40 shown rows plus 5
				// new ones gives a count of 45, with the new rows written at index 40.
				if (!result.isNewFile()) {

				   originalCount = table.getRowCount();
				   rows += originalCount;
				}

				table.setRowCount(rows, true);
				// The visible range covers every row, so all records are rendered at once with no
				// paging.
				table.setVisibleRange(0, rows);

				List<LogRecord> records = Arrays.asList(result.getRecords());

				if (result.isNewFile()) {

					table.setRowData(0, records);

				} else if (records.size() != 0) {

					table.setRowData(originalCount, records);
				}

				refreshButton.setEnabled(true);
			}
		});
	}

	@Override
	public boolean doTask(int task) {
		
		// Task code 512 works like the Refresh button: it appends to the current rows.
		if (task == REFRESH_TASK) {
			
			BusyIndicator.busy();
			refresh(false);
			return true;
		}
		return false;
	}
}
