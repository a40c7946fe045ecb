/*
 * Shows server statistics in a paged, sortable CellTable, filtered by two text boxes that take a
 * component pattern and a statistic name pattern. Paging and column-sort clicks reach the
 * AsyncDataProvider's onRangeChanged. A 30-second repeating timer and delayed key presses in the
 * filter boxes reach refresh. Both paths send the trimmed filter text, the visible range and the
 * ORDER BY text from getOrderBy to getStatistics, then write the returned page into the table at
 * the range start. The firstTime and handled flags are shared across these paths to skip the
 * initial load and to limit reloads caused by typing.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.cell.client.NumberCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.Range;

import java.util.Arrays;
import java.util.List;

public class StatisticsPanel extends ScrollPanel implements StackPanelSubPanel, KeyDownHandler {

	private SQDRManager manager;
	private AgentInfo info;
	private CellTable<Statistic> table;
	private SimplePager pager;
    /**
     * Cleared by the first onRangeChanged call, or by the first refresh call that passes the
     * visibility check; whichever call clears it returns without querying the server.
     */
    private boolean firstTime = true;
    /**
     * refresh queries only while this is zero; both query paths set it to zero just before calling
     * the server.
     */
    private int checkCount = 0;
    private TextColumn<Statistic> componentColumn;
	private TextColumn<Statistic> nameColumn;
	private TextColumn<Statistic> statDateColumn;
	private Column<Statistic, Number> statHourColumn;
	private Column<Statistic, Number> valueColumn;
	private Column<Statistic, Number> minColumn;
	private Column<Statistic, Number> maxColumn;
	private Column<Statistic, Number> averageColumn;
	private boolean retval;
	private SimplePager upperPager;
	private LabeledTextBox componentText;
	private LabeledTextBox statisticText;
	/**
	 * True once refresh has sent a query; onKeyDown acts only while it is true and clears it, so a
	 * burst of keystrokes schedules just one delayed reload.
	 */
	private boolean handled = false;
	
	public StatisticsPanel(AgentInfo agentInfo, SQDRManager mgr) {
		final VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setHeight("100%");
		this.setHeight("100%");
		manager = mgr;
		info = agentInfo;
        TableResources tableresource = GWT.create(TableResources.class);
		// Pages of 20 rows, styled through TableResources.
		table = new CellTable<Statistic>(20,tableresource);
		table.setWidth("100%");

	    final SimplePager.Resources pagerResources = GWT.create(
		      SimplePager.Resources.class);
	    // The two pagers sit above and below the same display, each with a fast-forward of 200
	    // rows and a last-page button.
	    upperPager = new SimplePager(SimplePager.TextLocation.CENTER, pagerResources, true, 200, true);
	    pager = new SimplePager(SimplePager.TextLocation.CENTER, pagerResources, true, 200, true);

		componentColumn = new TextColumn<Statistic>() {
			@Override
			public String getValue(Statistic stat) {
				return stat.getComponent();
			}
		};
		componentColumn.setSortable(true);
		componentColumn.setSortable(true);
		
		nameColumn = new TextColumn<Statistic>() {
			@Override
			public String getValue(Statistic stat) {
				return stat.getStatname();
			}
		};
		nameColumn.setSortable(true);
		
		// The numeric columns return Integer or Double through a covariant getValue so NumberCell
		// can format them; they are not sortable, and getOrderBy knows only the component, name
		// and date columns.
		valueColumn = new Column<Statistic, Number>(new NumberCell()) {
			@Override
			public Integer getValue(Statistic object) {
				return object.getValue();
			}
		};
		
		maxColumn = new Column<Statistic, Number>(new NumberCell()) {
			@Override
			public Integer getValue(Statistic object) {
				return object.getMax();
			}
		};
		
		minColumn = new Column<Statistic, Number>(new NumberCell()) {
			@Override
			public Integer getValue(Statistic object) {
				return object.getMin();
			}
		};
		
		averageColumn = new Column<Statistic, Number>(new NumberCell()) {
			@Override
			public Double getValue(Statistic object) {
				return object.getAvg();
			}

		};
		
		statDateColumn = new TextColumn<Statistic>() {
			@Override
			public String getValue(Statistic stat) {
				return stat.getStatdate();
			}
		};
		statDateColumn.setSortable(true);

		statHourColumn = new Column<Statistic, Number>(new NumberCell()) {
			@Override
			public Integer getValue(Statistic object) {
				return object.getStathour();
			}
		};
		
		table.addColumn(componentColumn, "Component");
		table.addColumn(nameColumn, "Statistic");
		table.addColumn(valueColumn, "Value");
		table.addColumn(maxColumn,"Maximum");
		table.addColumn(minColumn, "Minimum");
		table.addColumn(averageColumn, "Average");
		table.addColumn(statDateColumn, "Date");
		table.addColumn(statHourColumn, "Hour");
		
		table.setColumnWidth(componentColumn, 12.0, Style.Unit.PCT);
		table.setColumnWidth(nameColumn, 12.0, Style.Unit.PCT);
		table.setColumnWidth(valueColumn,12.0,Style.Unit.PCT);
		table.setColumnWidth(maxColumn, 12.0, Style.Unit.PCT);
		table.setColumnWidth(minColumn, 12.0,Style.Unit.PCT);
		table.setColumnWidth(averageColumn, 15.0,Style.Unit.PCT);
		table.setColumnWidth(statDateColumn, 10.0,Style.Unit.PCT);
		table.setColumnWidth(statHourColumn, 5.0,Style.Unit.PCT);

	    // An estimated count of 100 (not exact) lets the pagers move forward before the first
	    // reply sets the real total.
	    table.setRowCount(100,false);
	    table.setVisibleRange(0,20);
	    
		// Create a data provider.
	    AsyncDataProvider<Statistic> dataProvider = new AsyncDataProvider<Statistic>() {
	      @Override
	      protected void onRangeChanged(HasData<Statistic> display) {
	        // Runs on every page change and, through the AsyncHandler, on every sort click; the
	        // range is captured so the reply is written at the start row that was requested.
	        final Range range = display.getVisibleRange();
	        handled = false;
	        
	        ColumnSortList sortList = table.getColumnSortList();
            // addDataDisplay below calls this immediately, before componentText and statisticText
            // are assigned, so the first call must return before it reads them.
            if (firstTime) {
                firstTime = false;
      	        return;
            }

            String orderBy = getOrderBy(sortList);
	        //Now ready to call server
	        checkCount = 0;
	        // The first element of the reply carries the total number of matching rows, which is
	        // used to size the pagers.
	        manager.getService().getStatistics(info,manager.getSessionId(),componentText.textBox.getText().trim(),statisticText.textBox.getText().trim(),range,orderBy, new AsyncCallback<Statistic[]>() {
				
				@Override
				public void onFailure(Throwable caught) {
					table.setRowCount(0,false);
					Window.alert("Request failed. \n" + caught.getMessage());
				}

				@Override
				public void onSuccess(Statistic[] result) {
					if (result.length != 0){
				        // Exact total from the server, e.g. 57 matches gives 3 pages of 20.
				        table.setRowCount(result[0].getCount(),true);
					}
					else{
						// An empty reply sets the total to zero so the pagers show no pages.
						table.setRowCount(0,true);
					}
			        List<Statistic> statistics = Arrays.asList(result);
			        table.setRowData(range.getStart(), statistics);
				}
			});
	      }
	    };

	    dataProvider.addDataDisplay(table);

	    // Route column sorting through the async data provider.
	    ColumnSortEvent.AsyncHandler columnSortHandler = new ColumnSortEvent.AsyncHandler(table);
	    // AsyncHandler only turns sort clicks into a range change, so the server does the ordering
	    // through getOrderBy.
	    table.addColumnSortHandler(columnSortHandler);
	    // push inserts at the front and flips the direction of a column already at the front, so
	    // the list starts as date descending, then component, then name, which getOrderBy turns
	    // into " ORDER BY 7  DESC,8  DESC,1 ASC,2 ASC".
	    table.getColumnSortList().push(nameColumn);
	    table.getColumnSortList().push(componentColumn);
	    table.getColumnSortList().push(statDateColumn);
	    table.getColumnSortList().push(statDateColumn);

	    upperPager.setDisplay(table);
	    HorizontalPanel hp = new HorizontalPanel();
	    hp.setWidth("100%");
	    hp.add(upperPager);
        componentText = new LabeledTextBox("Component:","Enter Starting Characters of Component Name or SQL Search Pattern.",128,"100px",true); 
        // Key presses in either filter box are routed to onKeyDown.
        componentText.getTextBox().addKeyDownHandler(this);
        hp.add(componentText);
        statisticText = new LabeledTextBox("Statistic:","Enter Starting Characters of Statistic Name or SQL Search Pattern.",128,"100px",true);
        statisticText.getTextBox().addKeyDownHandler(this);
        hp.add(statisticText);
        hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		vp.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);     
		vp.add(hp);
		vp.add(table);
	    
		
	    pager.setDisplay(table);
	    hp = new HorizontalPanel();
	    hp.setWidth("100%");
	    hp.add(pager);
		hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		vp.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);       
		vp.add(hp);
		this.add(vp);

        final ScrollPanel ourWidget = this;
        // Reloads every 30 seconds while attached; once the panel is detached the timer cancels
        // itself on its next tick and is never restarted here.
        new Timer() {
            public void run() {
                if (!ourWidget.isAttached()) {
                    this.cancel();
                }
                else{
                	// Clearing handled first means it ends up true only if refresh actually sends
                	// a query.
                	handled = false;
                	refresh(false);
                }
            }
        }.scheduleRepeating(30000);
	}

	/**
	 * Builds a SQL ORDER BY clause from result column positions, using at most the first four sort
	 * entries: 1 for component, 2 for name, and 7 followed by 8 for date. An empty list gives the
	 * default " ORDER BY 7,8,1,2", and a column outside those three makes the whole result the
	 * empty string.
	 */
	protected String getOrderBy(ColumnSortList sortList) {
		int sortSize = sortList.size();
		String helper;
		if (sortSize == 0){
	        return " ORDER BY 7,8,1,2";
		}
		else{
			helper = " ORDER BY ";
			for (int i=0;i < sortSize && i < 4;i++){
				if (i>0){
					helper += ","; 
				}
				Object sortColumn = sortList.get(i).getColumn();
			    String ascending = sortList.get(i).isAscending() ? " ASC" : " DESC";
			    if (statDateColumn.equals(sortColumn)) {
			    	// Date always brings 8 along in the same direction; when date is the only
			    	// entry, 1 and 2 are appended too, e.g. date ascending alone gives " ORDER BY
			    	// 7  ASC,8  ASC,1 ASC,2 ASC".
			    	helper += "7 " + ascending + ",8 ";
			    	if (sortSize == 1){
				    	helper += ascending + ",1" + ascending + ",2";
			    	}
			    }
			    else
			      if (nameColumn.equals(sortColumn)) {
			        	helper += "2";
				    }
			      else 
			    	if (componentColumn.equals(sortColumn)) {
			    		helper += "1";
			      }
			      else{
			    	  helper = "";
			    	  break;
			      }
			    // The direction goes after whichever position was written last, e.g. name
			    // descending gives "2 DESC".
			    helper += ascending;
			}
		}
		return(helper);
	}

	@Override
	public void refresh(boolean registerActions) {
		if (registerActions){
			manager.getMenubar().clearMenuHandlers(false,true);
		}

		if (!this.equals(manager.getMainPanel().getVisibleWidget())){
			return;
		}

		// The first refresh that gets this far only clears firstTime; later calls go on while
		// checkCount is zero.
		if (firstTime || checkCount != 0) {
            firstTime = false;
      	    return;
        }

        final Range range = table.getVisibleRange();
        
        ColumnSortList sortList = table.getColumnSortList();
        String orderBy = getOrderBy(sortList);
        //Now ready to call server
        checkCount = 0;
        // Records that a query was sent, so the next keystroke in a filter box may schedule a
        // reload.
        handled = true;
        manager.getService().getStatistics(info,manager.getSessionId(),componentText.textBox.getText().trim(),statisticText.textBox.getText().trim(),range,orderBy, new AsyncCallback<Statistic[]>() {
			
			@Override
			public void onFailure(Throwable caught) {
				table.setRowCount(0,false);
				Window.alert("Request failed. \n" + caught.getMessage());
			}

			@Override
			public void onSuccess(Statistic[] result) {
				if (result.length != 0){
			        table.setRowCount(result[0].getCount(),true);
				}
				else{
					table.setRowCount(0,true);
				}
		        List<Statistic> statistics = Arrays.asList(result);
		        table.setRowData(range.getStart(), statistics);
			}
		});
	}

	@Override
	public void onKeyDown(KeyDownEvent event) {
		if (!handled) return;
		handled = false;
        new Timer() {
            public void run() {
            	refresh(false);
            }
        }.schedule(1000);
	}
	
}
