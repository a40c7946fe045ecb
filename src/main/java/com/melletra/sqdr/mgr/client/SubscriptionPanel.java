/*
 * Shows an agent's subscriptions in a paged, sortable table and sends the actions chosen on them
 * to the service. Rows reach the table by two paths: the AsyncDataProvider fetches a page when the
 * visible range or sort changes, and refresh fetches the current page on demand, from filter
 * edits, menu registration and a 15-second poll that a finished refresh re-arms. Both paths send
 * the same filters (internal flag, selected group, schema and table text) and then reload the
 * group list. The flags firstTime and handled coordinate these paths, while selectAll, checkCount
 * and each row's checked flag decide which rows doTask and ValidateDialog send.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.NumberCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.Range;

import java.util.Arrays;
import java.util.List;

/**
 * Serves as a stack sub-panel, as the menu handler whose doTask takes the task codes, and as the
 * key handler for both filter boxes.
 */
public class SubscriptionPanel extends ScrollPanel implements StackPanelSubPanel, MenuHandler, KeyDownHandler
{
	private SQDRManager manager;
	/**
	 * When true, rows of every page loaded are marked checked, and the actions send no row list,
	 * only the current filters.
	 */
	public boolean selectAll = false ;
	/**
	 * Cell for the select-all header; its shown value comes from selectAll, not from the cell.
	 */
	private CheckboxCell hcb = new CheckboxCell(true,false) ;
	private AgentInfo info ;
	private Column<Subscription, Boolean> checkboxColumn;
	private CellTable<Subscription> table;
	private SimplePager pager ;
	/**
	 * Makes the first range change or refresh, whichever comes first, send nothing and just clear
	 * the flag.
	 */
	private boolean firstTime = true ;
	/**
	 * Number of rows ticked one by one; stays 0 under select-all, and any reload resets it to 0.
	 */
	public int checkCount = 0 ;
	private TextColumn<Subscription> groupColumn ;
	private TextColumn<Subscription> nameColumn ;
	private TextColumn<Subscription> stateColumn ;
	private TextColumn<Subscription> oldestColumn ;
	private Column<Subscription, Number> transactionsColumn ;
	private Column<Subscription, Number> rowsColumn ;
	private Column<Subscription, Number> rowsPendingColumn ;
	private TextColumn<Subscription> schemaColumn ;
	/**
	 * Shared by the two "Include Internal" checkboxes, each of which copies its value into the
	 * other.
	 */
	protected boolean includeInternal ;
	private CheckBox internalCheckbox ;
	/**
	 * Return value of doTask; set just before the request and changed again in the callbacks.
	 */
	private boolean retval ;
	private SimplePager upperPager ;
	private CheckBox upperInternalCheckbox ;
	private LabeledTextBox schemaText ;
	private LabeledTextBox tableText ;
	private ListBox groupBox ;
	/**
	 * True once a request has been sent; false while a refresh is waiting to run, so key presses
	 * in that window schedule nothing more.
	 */
	private boolean handled = false ;
	// The pending poll; a new one takes its place, so only one polling chain runs.
	private Timer pollTimer ;
	/**
	 * Text of the selected group entry, compared on change so reselecting the same entry does not
	 * reload.
	 */
	private String selectedGroup ;
	/**
	 * Parallel to groupBox: entry i of the list box is groups[i], and slot 0 stays null for "<All
	 * Groups>".
	 */
	private Group[] groups ;
	/**
	 * When set, refresh runs even if the panel is not the main panel's visible widget.
	 */
	private boolean usedOutsideMainPanel ;
	


	public SubscriptionPanel(AgentInfo agentInfo, SQDRManager mgr)
	{
		VerticalPanel vp = new VerticalPanel() ;
		vp.setWidth("100%") ;
		vp.setHeight("100%") ;
		setHeight("100%") ;
		manager = mgr;
		info = agentInfo;
		// Page size 20, matching the visible range set below.
		table = new CellTable<Subscription>(20, GWT.<TableResources> create(TableResources.class));
		table.setWidth("100%");
		SimplePager.Resources pagerResources = GWT.create(SimplePager.Resources.class);
		// The upper and lower pagers both drive the same table, so paging in either moves both.
		pager = new SimplePager(SimplePager.TextLocation.CENTER, pagerResources, false, 10, true);
		upperPager = new SimplePager(SimplePager.TextLocation.CENTER, pagerResources, false, 10, true);

		// CHECKBOX
		//
		checkboxColumn = new Column<Subscription, Boolean> (new CheckboxCell(true,false))
		{
			@Override
			public Boolean getValue(Subscription object)
			{
				return (object.isChecked()) ;
			}
		};
		checkboxColumn.setFieldUpdater(new FieldUpdater<Subscription, Boolean>()
		{
			@Override
			public void update(int index, Subscription object, Boolean value)
			{
				// Called when the user clicks on a checkbox.

				object.setChecked(value | selectAll) ;	
				table.redraw() ;
				// Under select-all the box stays checked through the OR above and the count is
				// untouched; otherwise ticking three rows and then unticking one leaves checkCount
				// at 2.
				if (!selectAll)
					checkCount += (value ? 1 : -1) ;
				// The maintenance page builds no menubar.
				if (manager.getMenubar() != null) {
					// Row actions are enabled while at least one row is ticked or select-all is
					// on.
					manager.getMenubar().getDeleteButton().setEnabled(checkCount > 0 || selectAll) ;
					manager.getMenubar().getDeleteSub().setEnabled(checkCount > 0 || selectAll) ;
					manager.getMenubar().getOnline().setEnabled(checkCount > 0 || selectAll) ;
					manager.getMenubar().getOffline().setEnabled(checkCount > 0 || selectAll) ;
					manager.getMenubar().getViewMetadata().setEnabled(checkCount > 0 || selectAll) ;
				}
			}
		});

		// Add a select all header
		Header<Boolean> checkboxHeader = new Header<Boolean>(hcb)
		{
			@Override
			public Boolean getValue()
			{
				return selectAll;
			}
		};
		checkboxHeader.setUpdater(new ValueUpdater<Boolean>()
		{
			@Override
			public void update(Boolean value)
			{
				// Called when the user clicks on the Select All checkbox.

				selectAll = value ;
				// Select-all replaces single ticks, so the count restarts at 0; only rows on
				// screen are marked here, and later pages are marked as they load.
				checkCount = 0 ;
				for (Subscription item : table.getVisibleItems())
				{
                	item.setChecked(value) ;
				}
				// The maintenance page builds no menubar.
				if (manager.getMenubar() != null) {
					manager.getMenubar().getDeleteButton().setEnabled(selectAll) ;
					manager.getMenubar().getDeleteSub().setEnabled(selectAll) ;
					manager.getMenubar().getOnline().setEnabled(selectAll) ;
					manager.getMenubar().getOffline().setEnabled(selectAll) ;
					manager.getMenubar().getViewMetadata().setEnabled(selectAll) ;
				}
				table.redraw() ;
			}
		});
		table.addColumn(checkboxColumn, checkboxHeader) ;


		groupColumn = new TextColumn<Subscription>()
		{
			@Override
			public String getValue(Subscription pub)
			{
				return (pub.getGroup()) ;
			}
		};
		// Sortable columns are turned into ORDER BY positions by getOrderBy; the numbers follow
		// that method, not the on-screen order.
		groupColumn.setSortable(true) ;
		nameColumn = new TextColumn<Subscription>()
		{
			@Override
			public String getValue(Subscription pub)
			{
				return (pub.getName()) ;
			}
		};
		nameColumn.setSortable(true) ;
		schemaColumn = new TextColumn<Subscription>()
		{
			@Override
			public String getValue(Subscription pub)
			{
				return (pub.getSchema()) ;
			}
		};
		schemaColumn.setSortable(true) ;
		stateColumn = new TextColumn<Subscription>()
		{
			@Override
			public String getValue(Subscription pub)
			{
				return (pub.getStateText()) ;
			}
		};
		stateColumn.setSortable(true) ;
		oldestColumn = new TextColumn<Subscription>()
		{
			@Override
			public String getValue(Subscription pub)
			{
				return (pub.getOldest()) ;
			}
		};
		oldestColumn.setSortable(true) ;
		
		// NumberCell takes Number, so returning the Integer counts here needs no conversion.
		transactionsColumn = new Column<Subscription, Number>(new NumberCell())
		{
			@Override
			public Integer getValue(Subscription object)
			{
				return (object.getTxs()) ;
			}
		};
		transactionsColumn.setSortable(true) ;
		rowsColumn = new Column<Subscription, Number>(new NumberCell())
		{
			@Override
			public Integer getValue(Subscription object)
			{
				return (object.getRows()) ;
			}
		};
		rowsColumn.setSortable(true) ;
		rowsPendingColumn = new Column<Subscription, Number>(new NumberCell())
		{
			@Override
			public Integer getValue(Subscription object)
			{
				return (object.getPending()) ;
			}
		};
		rowsPendingColumn.setSortable(true) ;


		// On-screen order is Group, Schema, Table, State, ...; getOrderBy gives Schema position 3
		// and Table position 2, so the two orders differ.
		table.addColumn(groupColumn, "Group") ;
		table.addColumn(schemaColumn, "Schema") ;
		table.addColumn(nameColumn, "Table") ;
		table.addColumn(stateColumn, "State") ;
		table.addColumn(transactionsColumn, "Transactions") ;
		table.addColumn(rowsColumn, "Rows Waiting") ;
		table.addColumn(oldestColumn, "Oldest Transaction") ;
		table.addColumn(rowsPendingColumn, "Rows Pending") ;

		// The checkbox column has a fixed pixel width; the other eight share 100 percent
		// (27+9*6+8+21 = 110, so the browser scales them).
		table.setColumnWidth(checkboxColumn, 9.0, Style.Unit.PX);
		table.setColumnWidth(groupColumn, 27.0, Style.Unit.PCT);
		table.setColumnWidth(nameColumn, 9.0, Style.Unit.PCT);
		table.setColumnWidth(schemaColumn, 9.0, Style.Unit.PCT);
		table.setColumnWidth(stateColumn, 9.0, Style.Unit.PCT);
		table.setColumnWidth(transactionsColumn, 8.0, Style.Unit.PCT);
		table.setColumnWidth(rowsColumn, 9.0, Style.Unit.PCT);
		table.setColumnWidth(oldestColumn, 21.0, Style.Unit.PCT);
		table.setColumnWidth(rowsPendingColumn, 9.0, Style.Unit.PCT);


		// The row count is only an estimate until the first page of data arrives.
		table.setRowCount(100, false);
		table.setVisibleRange(0, 20);
		AsyncDataProvider<Subscription> dataProvider = new AsyncDataProvider<Subscription>()
		{

			@Override
			protected void onRangeChanged(HasData<Subscription> display)
			{
				// The range is captured now, so the reply is placed at the start row it was asked
				// for even if the user pages meanwhile.
				final Range range = display.getVisibleRange() ;
				ColumnSortList sortList = table.getColumnSortList();

				// The first range change is swallowed; after that every page or sort change
				// fetches.
				if (firstTime)
				{
					firstTime = false ;
					return ;
				}
				String orderBy = getOrderBy(sortList) ;
				// A new page replaces the ticked rows, so the single-tick count restarts.
				checkCount = 0 ;
				// With no selection, index 0 sends the null "all groups" entry.
				int index = groupBox.getSelectedIndex() ;
				if (index < 0)
					index = 0 ;
				// Marks that a request is out, so a key press can schedule the next refresh.
				handled  = true ;
				manager.getService().getSubscriptions(info, manager.getSessionId(), range, includeInternal, orderBy, groups[index], schemaText.getTextBox().getValue().trim(), tableText.getTextBox().getValue().trim(), new AsyncCallback<Subscription[]>()
				{
					public void onFailure(Throwable caught)
					{
						// A failed fetch shows an empty table with an inexact count of 0.
						table.setRowCount(0, false);
						Window.alert("Request failed. \n" + caught.getMessage());
					}

					public void onSuccess(Subscription[] result)
					{
						// The group list is reloaded after each successful page fetch; a failure
						// here leaves the old list in place.
						manager.getService().getGroups(info, manager.getSessionId(), includeInternal, new AsyncCallback<Group[]>()
						{
							public void onFailure(Throwable caught)
							{
								// Do nothing!
							}

							public void onSuccess(Group[] result)
							{
								// Slot 0 is left null for "<All Groups>" and the fetched groups go
								// to 1..n, keeping groups parallel to the list box.
								Group[] newGroups = new Group[result.length + 1];
								int newIndex = 0;
								int index = groupBox.getSelectedIndex() ;
								if (index < 0)
									index = 0 ;
								// Read before the list is rebuilt, so the same group can be
								// reselected afterwards.
								Group currentGroup = groups[index];
								int i = 0;

								// Every entry but "<All Groups>" is removed before the fresh ones
								// are added.
								while (groupBox.getItemCount() > 1)
									groupBox.removeItem(1);

								for (Group aGroup : result)
								{
									++i;
									newGroups[i] = aGroup;
									// Groups are matched by subscriber id; e.g. with B selected at
									// index 2 and a reply [C, B], newGroups is [null, C, B] and
									// the selection stays at 2, while if B is gone it falls back
									// to 0.
									if (currentGroup != null && Arrays.equals(currentGroup.getSubscriberid(), aGroup.getSubscriberid()))
									{
										newIndex = i;
									}
									groupBox.addItem(aGroup.getGroup());
								}

								groups = newGroups;
								groupBox.setSelectedIndex(newIndex);
								selectedGroup = groupBox.getItemText(newIndex) ;
							}

						}) ;
						// Each row carries the total count, so the first row's value sets an exact
						// row count for the pager; an empty reply means 0 rows.
						if (result.length != 0)
							table.setRowCount(result[0].getCount(), true) ;
						else
							table.setRowCount(0, true) ;
						List<Subscription> subscriptions = Arrays.asList(result) ;
						// Under select-all the freshly loaded rows are shown checked as well.
						if (selectAll)
						{
							for (Subscription item : subscriptions)
							{
			                	item.setChecked(true) ;
							}
						}
						table.setRowData(range.getStart(), subscriptions); 
					}
				}) ;
			}

		};
		dataProvider.addDataDisplay(table);

		// Clicking a sortable header fires a range change, so the provider above fetches again
		// with the new order.
		ColumnSortEvent.AsyncHandler columnSortHandler = new ColumnSortEvent.AsyncHandler(table);
		table.addColumnSortHandler(columnSortHandler);
		// The table starts sorted on group.
		table.getColumnSortList().push(groupColumn) ;

		upperPager.setDisplay(table);

		HorizontalPanel hp = new HorizontalPanel() ;
		hp.setWidth("100%") ;
		upperInternalCheckbox = new CheckBox("Include Internal Subscriptions") ;
		// Each checkbox updates the shared flag, mirrors it to the other box without firing its
		// handler (false), and reloads.
		upperInternalCheckbox.addClickHandler(new ClickHandler()
		{

			@Override
			public void onClick(ClickEvent event)
			{
				includeInternal = upperInternalCheckbox.getValue() ;
				internalCheckbox.setValue(includeInternal, false);
				refresh(false) ;
			}

		}) ;
		hp.add(upperPager) ;
		groupBox = new ListBox() ;
		groupBox.setWidth("200px") ;
		// Entry 0 always stands for all groups and is never removed by the group reload.
		groupBox.insertItem("<All Groups>", 0);
		selectedGroup = groupBox.getValue(0) ;
		groups = new Group[1] ;
		groupBox.addChangeHandler(new ChangeHandler()
		{
			@Override
			public void onChange(ChangeEvent event)
			{
				int index = groupBox.getSelectedIndex() ;
				if (index == -1)
					index = 0 ;
				// Only a real change of entry reloads; the reload waits 500 ms and handled is
				// cleared so key presses in that time add no second refresh.
				if (!selectedGroup.equals(groupBox.getValue(index)))
				{
					selectedGroup = groupBox.getValue(index) ;
					if (manager.getMenubar() != null)
						manager.getMenubar().getDeleteGroup().setEnabled(index != 0) ;
					handled = false ;
			        new Timer()
			        {
			            public void run()
			            {
			            	refresh(false) ;
			            }
			        }.schedule(500);
				}
			}
        });
		HorizontalPanel inner = new HorizontalPanel() ;
		inner.setHeight("36px") ;
		inner.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		inner.add(groupBox);
		hp.add(inner) ;
		schemaText = new LabeledTextBox("Schema:", "Enter Starting Characters of Schema Name or SQL Search Pattern.", 128, "100px", true) ;
		// Both filter boxes share onKeyDown, which reloads after a pause in typing.
		schemaText.getTextBox().addKeyDownHandler(this) ;
		hp.add(schemaText) ;
		tableText = new LabeledTextBox("Table:", "Enter Starting Characters of Table Name or SQL Search Pattern.", 128, "100px", true) ;
		tableText.getTextBox().addKeyDownHandler(this) ;
		hp.add(tableText) ;
		hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT) ;
		hp.add(upperInternalCheckbox) ;
	
		vp.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM) ;
		vp.add(hp) ;
		vp.add(table) ;
		pager.setDisplay(table);

		hp = new HorizontalPanel() ;
		hp.setWidth("100%") ;
		internalCheckbox = new CheckBox("Include Internal Subscriptions") ;
		internalCheckbox.addClickHandler(new ClickHandler()
		{

			@Override
			public void onClick(ClickEvent event)
			{
				includeInternal = internalCheckbox.getValue() ;
				upperInternalCheckbox.setValue(includeInternal, false);
				refresh(false) ;
			}

		}) ;
		hp.add(pager) ;
		hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT) ;
		hp.add(internalCheckbox) ;
		vp.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM) ;
		vp.add(hp) ;
		
		this.add(vp) ;

        // Starts the poll chain; each successful or failed refresh replaces it with a new 15 s
        // timer.
        schedulePoll() ;

	}

	/**
	 * Polls again in 15 s in place of a pending poll, so only one chain runs, and only while the
	 * panel is on the page.
	 */
	private void schedulePoll()
	{
		if (pollTimer != null)
			pollTimer.cancel() ;
		pollTimer = new Timer()
		{
			public void run()
			{
				// Cleared first, so after refresh the flag tells whether a request was actually
				// sent.
				handled = false ;
				// A detached panel does not reschedule, so the chain ends until schedulePoll is
				// called again.
				if (isAttached())
				{
					refresh(false) ;
					// A skipped refresh sends nothing, so this timer keeps polling.
					if (!handled)
					{
						handled = true ;
						schedule(15000) ;
					}
				}
			}
		} ;
		pollTimer.schedule(15000) ;
	}
	
	/**
	 * Builds the ORDER BY text from up to four sort entries, mapping Group to 1, Table to 2,
	 * Schema to 3, State to 4, Transactions to 5, Rows Waiting to 6, Oldest to 7 and Rows Pending
	 * to 8. Group sorted alone descending gives " ORDER BY 1 DESC,3 DESC,2 DESC"; Table descending
	 * then Group ascending gives " ORDER BY 2 DESC,1 ASC". A column not in the map, such as the
	 * checkbox column, yields "".
	 */
	protected String getOrderBy(ColumnSortList sortList)
	{
		int sortSize = sortList.size() ;
		// No sort entries falls back to group, schema, table ascending.
		if (sortSize == 0)
			return " ORDER BY 1,3,2" ;
		String helper = " ORDER BY " ;
		for (int i=0; i<sortSize && i<4; i++)
		{
			if (i > 0)
			{
				helper += "," ;
			}
			Column<?,?> column  = sortList.get(i).getColumn() ;
			String ascending = (sortList.get(i).isAscending()) ? " ASC" : " DESC" ;

			if (groupColumn.equals(column))
			{
				helper += "1" ;
				// Group alone is extended with schema and table in the same direction; the last
				// direction is appended after the if-chain.
				if (sortSize == 1)
				{
					helper += ascending+",3"+ascending+",2" ;
				}
			}
			else if (nameColumn.equals(column))
			{
				helper += "2" ;
			}
			else if (schemaColumn.equals(column))
			{
				helper += "3" ;
			}
			else if (stateColumn.equals(column))
			{
				helper += "4" ;
			}
			else if (transactionsColumn.equals(column))
			{
				helper += "5" ;
			}
			else if (rowsColumn.equals(column))
			{
				helper += "6" ;
			}
			else if (oldestColumn.equals(column))
			{
				helper += "7" ;
			}
			else if (rowsPendingColumn.equals(column))
			{
				helper += "8" ;
			}
			else
			{
				// Returns at once, dropping the clauses already built.
				return "" ;
			}
			helper += ascending ;
		}
		return helper ;
	}

	/**
	 * Reloads the current page and group list with the current filters and sort, and re-arms the
	 * poll when its own request is still the latest. With registerActions it first registers this
	 * panel with the menubar, even when the reload is then skipped.
	 */
	@Override
	public void refresh(boolean registerActions)
	{
		// The maintenance page builds no menubar.
		if (registerActions && manager.getMenubar() != null)
		{
			manager.getMenubar().registerMainHandler(this, "Subscription", SUBSCRIPTION_OBJECT) ;
			manager.getMenubar().getDeleteGroup().setEnabled(groupBox.getSelectedIndex() != 0) ;
		}
		// Skipped while another widget is shown in the main panel, unless the panel is marked as
		// used outside it.
		if (!usedOutsideMainPanel && !this.equals(manager.getMainPanel().getVisibleWidget()))
			return ;
		// Ticked rows are kept: while checkCount is above 0 no reload happens, so polling does not
		// wipe a selection in progress.
		if (firstTime || checkCount != 0)
		{
			firstTime = false ;
			return ;
		}
		final Range range = table.getVisibleRange();
		ColumnSortList sortList = table.getColumnSortList();
		
		String orderBy = getOrderBy(sortList) ;
		checkCount = 0 ;
		// Set before sending; if a key press clears it before the reply, the callbacks skip
		// schedulePoll because the key-triggered refresh will re-arm it.
		handled = true ;
		int index = groupBox.getSelectedIndex() ;
		if (index < 0)
			index = 0 ;
		manager.getService().getSubscriptions(info, manager.getSessionId(), range, includeInternal, orderBy, groups[index],schemaText.getTextBox().getValue().trim() , tableText.getTextBox().getValue().trim() ,new AsyncCallback<Subscription[]>()
		{
			public void onFailure(Throwable caught)
			{
				table.setRowCount(0, false);
				Window.alert("Request failed. \n" + caught.getMessage());
				// Polling continues after a failure too.
				if (handled)
				{
					schedulePoll() ;
				}
			}

			public void onSuccess(Subscription[] result)
			{
				manager.getService().getGroups(info, manager.getSessionId(), includeInternal, new AsyncCallback<Group[]>()
				{
					public void onFailure(Throwable caught)
					{
						// Do nothing!
					}

					public void onSuccess(Group[] result)
					{
						// Same group-list rebuild as in the data provider: slot 0 null, fetched
						// groups at 1..n, selection kept by subscriber id.
						Group[] newGroups = new Group[result.length + 1];
						int newIndex = 0;
						int index = groupBox.getSelectedIndex() ;
						if (index < 0)
							index = 0 ;
						Group currentGroup = groups[index];
						int i = 0;

						while (groupBox.getItemCount() > 1)
							groupBox.removeItem(1);

						for (Group aGroup : result)
						{
							++i;
							newGroups[i] = aGroup;
							if (currentGroup != null && Arrays.equals(currentGroup.getSubscriberid(), aGroup.getSubscriberid()))
							{
								newIndex = i;
							}
							groupBox.addItem(aGroup.getGroup());
						}

						groups = newGroups;
						groupBox.setSelectedIndex(newIndex);
						selectedGroup = groupBox.getItemText(newIndex) ;
					}
	
				}) ;

				// The first row's count sets the exact total for the pagers; an empty reply sets
				// 0.
				if (result.length != 0)
					table.setRowCount(result[0].getCount(), true) ;
				else
					table.setRowCount(0, true) ;
				List<Subscription> subscriptions = Arrays.asList(result) ;
				if (selectAll)
				{
					for (Subscription item : subscriptions)
					{
	                	item.setChecked(true) ;
					}
				}
				table.setRowData(range.getStart(), subscriptions); 
				// Sets up the next poll in 15 s.
				if (handled)
				{
					// Replaces the pending poll timer with a fresh 15 s one.
					schedulePoll() ;
				}
			}
		}) ;
	}

	public boolean isUsedOutsideMainPanel()
	{
		return usedOutsideMainPanel;
	}

	public void setUsedOutsideMainPanel(boolean usedOutsideMainPanel)
	{
		this.usedOutsideMainPanel = usedOutsideMainPanel;
	}



	/**
	 * Runs a menu task on the ticked rows or, under select-all, on everything matching the
	 * filters. Delete, online and offline ask for confirmation first; View skips it, Validate
	 * hands over to ValidateDialog, and unknown codes return false.
	 */
	@Override
	public boolean doTask(int task)
	{
		boolean confirm ;
		if (task == ADD_TASK)
		{
			Window.alert("Coming soon to an SQDRPlus near you!") ;
			return true ;
		}
		int deleteCount = 0 ;
		// Ticked rows take precedence; select-all uses the table's total row count, not just the
		// visible page.
		if (checkCount > 0)
			deleteCount = checkCount ;
		else if (selectAll)
			deleteCount = table.getRowCount() ;

		// With nothing selected only Delete Group can go on, since it acts on the selected group.
		if (deleteCount == 0 && task != DELETE_GROUP_TASK)
		{
			return false ;
		}
		String userPrompt = null ;

		// e.g. 1 gives "1 subscription", 3 gives "3 subscriptions".
		String num = deleteCount+" subscription"+((deleteCount>1) ? "s" : "") ;
		if (task == DELETE_TASK)
		      userPrompt = "Are you sure you want to delete "+num ;
		else if (task == ONLINE_TASK)
		      userPrompt = "Are you sure you want to take "+num+" \"online\"" ;
		else if (task == OFFLINE_TASK)
		      userPrompt = "Are you sure you want to take "+num+" \"offline\"" ;
		else if (task == DELETE_GROUP_TASK)
		      userPrompt = "Are you sure you want to delete "+groups[groupBox.getSelectedIndex()].getSubscribername() ;
		else if (task == VALIDATE_TASK)
		{
			new ValidateDialog(this).center() ;
			return true ; // the dialog performs the validation
		}
		else if (task != VIEW_TASK)
		      return false ;
		
		if (task == VIEW_TASK)
			confirm = true ;
		else
			confirm = Window.confirm(userPrompt+"?");

		if (confirm)
		{
			int i = 0 ;
			Subscription[] subs = null;
			// Under select-all subs stays null and the request carries only the filters.
			if (!selectAll)
			{
				// Collects the checked visible rows in table order, stopping once checkCount rows
				// are found.
				subs = new Subscription[checkCount] ;
				for (Subscription sub : table.getVisibleItems())
				{
					if (!sub.isChecked()) continue ;
	                subs[i++] = sub ;
	                if (i >= subs.length) break ;
				}
				// Ticks counted but no checked row visible: the count is reset, the table reloaded
				// and the task dropped.
				if (i == 0  && task != DELETE_GROUP_TASK)
				{
					checkCount = 0 ;
					refresh(false) ;
					Window.alert("Invalid selection") ;
					return false ;
				}
				// If fewer checked rows were found than counted, the remaining slots repeat the
				// last row found, so no slot is null.
				while (i < subs.length)
				{
					subs[i] = subs[i-1] ;
					i++ ;
				}
			}		
			// Index 0 sends the null "all groups" entry.
			int index = groupBox.getSelectedIndex() ;
			if (index < 0)
				index = 0 ;
			retval = false ;

			// Shared by the delete, online, offline and Delete Group requests; either outcome
			// clears the busy indicator and the ticks and reloads the table.
			AsyncCallback<Integer> callback = new AsyncCallback<Integer>()
			{
				public void onFailure(Throwable caught)
				{
					BusyIndicator.done() ;
					retval = true ;
					Window.alert("Request failed. \n" + caught.getMessage()) ;
					checkCount = 0 ;
					refresh(false) ;
				}

				@Override
				public void onSuccess(Integer result)
				{
					BusyIndicator.done() ;
					checkCount = 0 ;
					refresh(false) ;
					retval = false ;
				}
			} ;

			BusyIndicator.busy() ;
			if (task == DELETE_TASK)
			{
				manager.getService().deleteSubscription(info, manager.getSessionId(), subs, includeInternal, groups[index], schemaText.getTextBox().getValue().trim(), tableText.getTextBox().getValue().trim(), callback ) ;
			}
			else if (task == ONLINE_TASK)
			{
				manager.getService().onlineSubscription(info, manager.getSessionId(), subs, includeInternal, groups[index], schemaText.getTextBox().getValue().trim(), tableText.getTextBox().getValue().trim(), callback ) ;
			}
			else if (task == OFFLINE_TASK)
			{
				manager.getService().offlineSubscription(info, manager.getSessionId(), subs, includeInternal, groups[index], schemaText.getTextBox().getValue().trim(), tableText.getTextBox().getValue().trim(), callback ) ;
			}
			else if (task == DELETE_GROUP_TASK)
			{
				// Delete Group sends a one-element array with the selected group, not the ticked
				// rows.
				Group[] group = new Group[1] ;
				group[0] = groups[index] ; 
				manager.getService().deleteGroup(info, manager.getSessionId(), group, callback ) ;
			}
			else if (task == VIEW_TASK)
			{

				// View always reports true.
				retval = true ;
				manager.getService().getSubscriptionMetadata(info, manager.getSessionId(), subs, -1L, includeInternal, groups[index], schemaText.getTextBox().getValue().trim(), tableText.getTextBox().getValue().trim(), new AsyncCallback<String>()
				{
					@Override
					public void onFailure(Throwable caught)
					{
						BusyIndicator.done() ;
						Window.alert("Failed to Retrieve Subscription Metadata: "+caught.getMessage()) ;
					}

					@Override
					public void onSuccess(String result)
					{
						BusyIndicator.done() ;
						if (result != null && result.length() > 0)
						{
							// The reply is a file name under the host page's downloads folder,
							// offered in SaveMetadataDialog.
							String link = GWT.getHostPageBaseURL()+"downloads/"+result ;
							SaveMetadataDialog dialog = new SaveMetadataDialog(link, result) ;
							dialog.center() ;
						}
					}
					
				}) ;
			}
			else
				BusyIndicator.done() ;

		    // Reports the value of retval at this point; declining the prompt returns true below.
		    return (retval) ;
		}
		return true ;
	}

	/**
	 * Asks whether to download the metadata file at link; Download closes the dialog and opens the
	 * link in a window named by title.
	 */
	public class SaveMetadataDialog extends DialogBox
	{
		private Button saveButton ;
		private Button cancelButton ;

		public SaveMetadataDialog(final String link, final String title)
		{
			this.setText("Download "+title) ;
			cancelButton = new Button("Cancel") ;
			cancelButton.addClickHandler(new ClickHandler()
			{

				@Override
				public void onClick(ClickEvent event)
				{
					SaveMetadataDialog.this.hide() ;
				}

			}) ;
			saveButton = new Button("Download") ;
			saveButton.addClickHandler(new ClickHandler()
			{

				@Override
				public void onClick(ClickEvent event)
				{
					SaveMetadataDialog.this.hide() ;
					Window.open(link, title, "") ;										
				}

			}) ;
			HorizontalPanel inner = new HorizontalPanel() ;
			inner.setSpacing(25);
			inner.add(cancelButton) ;
			inner.add(saveButton) ;
			this.add(inner);
		}
		
	}

	/**
	 * Reloads 1 s after a key press in either filter box. Only the first press after a sent
	 * request schedules a refresh; later ones are ignored until the next request sets handled
	 * again, so a burst of typing leads to one reload.
	 */
	@Override
	public void onKeyDown(KeyDownEvent event)
	{
		if (!handled)
			return ;
		handled = false ;
        new Timer()
        {
            public void run()
            {
            	refresh(false) ;
            }
        }.schedule(1000);
	}
	
	/**
	 * Offers three metadata operations on the same row selection as doTask: Validate, Alter
	 * (validate and flag mismatches) and Force; Cancel just closes.
	 */
	public class ValidateDialog extends DialogBox implements ClickHandler
	{
		protected Button validateButton ;
		protected Button cancelButton ;
		protected Button forceAlterButton ;
		protected Button alterIfChangedButton ;
		private SubscriptionPanel subPanel ;
		
		public ValidateDialog(SubscriptionPanel subPanel)
		{
			setText("Validate Source Table Metadata") ;
			this.subPanel = subPanel ;
			VerticalPanel vp = new VerticalPanel() ;
			vp.setSize("700px", "150px") ;
			vp.add(new HTML("Click Validate to only validate the metadata.<br>")) ;
			vp.add(new HTML("Click Alter to flag non-matching metadata to cause an Alter indication.<br>")) ;
			vp.add(new HTML("Click Force to unconditionally force an Alter indication to be generated.<br><br>")) ;
			HorizontalPanel ip = new HorizontalPanel() ;
			ip.setSpacing(25) ;
			validateButton = new Button("Validate") ;
			validateButton.addClickHandler(this) ;
			ip.add(validateButton) ;
			alterIfChangedButton = new Button("Alter") ;
			alterIfChangedButton.addClickHandler(this) ;
			ip.add(alterIfChangedButton) ;
			forceAlterButton = new Button("Force") ;
			forceAlterButton.addClickHandler(this) ;
			ip.add(forceAlterButton) ;
			cancelButton = new Button("Cancel") ;
			cancelButton.addClickHandler(this) ;
			ip.add(cancelButton) ;
			vp.add(ip) ;
			add(vp) ;
		}

		@Override
		public void onClick(ClickEvent event)
		{
			Widget sender = (Widget) event.getSource();
	    	int i = 0 ;
			Subscription[] subs = null;
			// Collects the selection as doTask does: checked visible rows up to checkCount with
			// the tail padded by the last one, or null under select-all.
			if (!selectAll)
			{
				subs = new Subscription[checkCount] ;
				for (Subscription sub : table.getVisibleItems())
				{
					if (!sub.isChecked()) continue ;
	                subs[i++] = sub ;
	                if (i >= subs.length) break ;
				}
				while (i < subs.length)
				{
					subs[i] = subs[i-1] ;
					i++ ;
				}
			}		
			int index = groupBox.getSelectedIndex() ;
			if (index < 0)
				index = 0 ;
			// The dialog closes before the request is sent, whichever button was pressed.
			hide() ;

			if (cancelButton == sender)
			{
				BusyIndicator.done() ;
			}
			else if (validateButton == sender || alterIfChangedButton == sender)
			{
				// Validate and Alter use the same call; the flag is true only for Alter.
				manager.getService().validateMetaData(info, manager.getSessionId(), subs, includeInternal, groups[index], schemaText.getTextBox().getValue().trim(), tableText.getTextBox().getValue().trim(), alterIfChangedButton == sender, new AsyncCallback<String>()
				{

					@Override
					public void onFailure(Throwable caught)
					{
						BusyIndicator.done() ;
						Window.alert("Failed to Validate Metadata: "+caught.getMessage()) ;
					}

					@Override
					public void onSuccess(String result)
					{
						BusyIndicator.done() ;
						new ResultDialog("Validation Complete.", result).center() ;
					}
					}) ;
			}
			else if (forceAlterButton == sender)
			{
				// Force calls the service without any validation step.
				manager.getService().forceNewGeneration(info, manager.getSessionId(), subs, includeInternal, groups[index], schemaText.getTextBox().getValue().trim(), tableText.getTextBox().getValue().trim(), new AsyncCallback<String>()
				{

					@Override
					public void onFailure(Throwable caught)
					{
						BusyIndicator.done() ;
						Window.alert("Failed to Update Metadata: "+caught.getMessage()) ;
					}

					@Override
					public void onSuccess(String result)
					{
						BusyIndicator.done() ;
						new ResultDialog("Operation Complete.", result).center() ;
					}
					
				}) ;
			}
		}
	}
	
	/**
	 * Shows an operation's text output in a read-only 680x700 text area; Ok closes it.
	 */
	public class ResultDialog extends DialogBox implements ClickHandler
	{

		public ResultDialog(String label, String results)
		{
			this.setText(label) ;
			VerticalPanel vp = new VerticalPanel() ;
			vp.setSize("700px", "750px") ;
			TextArea ta = new TextArea() ;
			ta.setReadOnly(true) ;
			ta.setSize("680px", "700px") ;
			vp.add(ta) ;
			ta.setText(results);
			HorizontalPanel hp = new HorizontalPanel() ;
			hp.setWidth("700px") ;
			hp.setSpacing(25) ;
			hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT) ;
			Button okButton = new Button("Ok") ;
			okButton.addClickHandler(this) ;
			hp.add(okButton) ;
			vp.add(hp) ;
			add(vp) ;
		}

		@Override
		public void onClick(ClickEvent event)
		{
			this.hide() ;
		}
		
	}

}
