/*
 * Shows one agent's publications in a paged, sortable GWT cell table and drives the menubar
 * actions that add, delete or export them. Each load goes through refresh, which sends the visible
 * range, the trimmed schema and table filters, an ORDER BY built by getOrderBy from the column
 * sort list, and the state list index to the server, then writes the returned rows at the range
 * start. Row checkboxes and the header checkbox keep checkCount and selectAll up to date; these
 * turn the delete and metadata menu items on or off and decide which rows doTask sends. Loads are
 * started by range and sort changes, by state changes after 500 ms, by filter key presses after 1
 * s, and by a 15-second timer. refresh skips the very first call, skips while any row is ticked,
 * and skips while the panel is not the visible one.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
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
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.Range;

import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the key-down handler of both filter text boxes, so typing in either one
 * schedules a reload through onKeyDown.
 */
public class PublicationPanel extends ScrollPanel implements StackPanelSubPanel, MenuHandler, KeyDownHandler
{
    private SQDRManager manager;
    private AgentInfo info;

    /**
     * True while the header checkbox is ticked; in that mode individual ticks are not counted and
     * delete or view act on the whole filtered result, with the publication array left null.
     */
    private boolean selectAll = false;
    //CheckboxCell header check box
    private CheckboxCell hcb = new CheckboxCell(true,false);
    //Cell table to display our data
    private CellTable<Publication> table;
    private Column<Publication, Boolean> checkboxColumn;
    private SimplePager pager;
    //we need to attempt to refresh ourselves every time we switch to this page.
    private boolean firstTime = true;
    //Keep track of checkbox selections
    private int checkCount = 0;
    //used for async calls
    private boolean retval;

    // Components of the login dialog UI.
    protected PasswordTextBox ptb;
    protected TextBox utb;
    protected Button loginButton;
    protected Button cancelButton;
    private SimplePager upperPager;
    private LabeledTextBox schemaText;
    private LabeledTextBox tableText;

    private TextColumn<Publication> nameColumn;

    private TextColumn<Publication> schemaColumn;

    private TextColumn<Publication> stateColumn;

    private TextColumn<Publication> lastColumn;
    private ListBox stateBox;
    /**
     * Set by refresh only when it actually sends a request; onKeyDown acts only while it is true
     * and then clears it, so a burst of key presses schedules just one reload.
     */
    private boolean handled = false;
    /**
     * True from the moment a request is sent until its callback runs; the 15-second timer skips
     * its tick while it is set.
     */
    private boolean refreshing;

    public PublicationPanel(final AgentInfo agentInfo, SQDRManager mgr) 
    {
	VerticalPanel vp = new VerticalPanel();
        vp.setWidth("100%");
        vp.setHeight("100%");

	manager = mgr;
        this.info = agentInfo;
	
        // Twenty rows per page, which matches the visible range set further down.
        table = new CellTable<Publication>(20, (TableResources)GWT.create(TableResources.class));
        table.setWidth("100%");
        
        // Create a Pager to control the table.
        SimplePager.Resources pagerResources = GWT.create(SimplePager.Resources.class);
        // Both pagers drive the same table, one above it next to the filters and one below it;
        // each has no fast-forward button and does show a last-page button.
        upperPager = new SimplePager(SimplePager.TextLocation.CENTER, pagerResources, false, 10, true);
        pager = new SimplePager(SimplePager.TextLocation.CENTER, pagerResources, false, 10, true);
        
        // Checkbox column used to select publications.
        checkboxColumn = new Column<Publication, Boolean>(new CheckboxCell(true, false)) {
            @Override
            public Boolean getValue(Publication object) {
                return object.isChecked();
            }
        };
	checkboxColumn.setFieldUpdater(new FieldUpdater<Publication, Boolean>() {
		public void update(int index, Publication object, Boolean value) {
		    // OR-ing with selectAll keeps a row ticked while select-all is on, so unticking one
		    // row in that mode has no effect. Otherwise each tick adds one to checkCount and each
		    // untick subtracts one: tick two rows and the count is 2, untick one and it is 1.
		    object.setChecked(value | selectAll);
                    table.redraw();
                    if (!selectAll) {
                        checkCount += value ? 1 : -1;
                    }
                    // Delete and metadata are offered as long as at least one row is ticked or
                    // select-all is on.
                    manager.getMenubar().getDeleteButton().setEnabled(checkCount>0 || selectAll);
                    manager.getMenubar().getDeletePub().setEnabled(checkCount>0 || selectAll);
                    manager.getMenubar().getViewMetadata().setEnabled(checkCount>0 || selectAll);
		}
	    });

        Header<Boolean> checkboxHeader = new Header<Boolean>(hcb) {
            @Override
            public Boolean getValue() {
                return selectAll;
            }
        };
        checkboxHeader.setUpdater(new ValueUpdater<Boolean>() {
            @Override
            public void update(Boolean value) 
            {
                // checkCount goes back to zero in both directions, because every visible row is
                // then set to the header's value; rows on later pages get ticked when onSuccess
                // loads them while selectAll is set.
                selectAll = value;
                checkCount = 0;
                manager.getMenubar().getDeleteButton().setEnabled(selectAll);
                manager.getMenubar().getDeletePub().setEnabled(selectAll);
                manager.getMenubar().getViewMetadata().setEnabled(selectAll);
                
                for (Publication item : table.getVisibleItems())
                {
                    item.setChecked(value);
                }
                table.redraw();
            }
          });
        // Column order is checkbox, schema, table, state, last update, detail; getOrderBy numbers
        // the sortable columns by a fixed mapping of its own, which does not follow this display
        // order.
        table.addColumn(checkboxColumn, checkboxHeader);

        nameColumn = new TextColumn<Publication>() {
            @Override
            public String getValue(Publication pub) 
            {
                return pub.getName();
            }
        };
        nameColumn.setSortable(true);

        schemaColumn = new TextColumn<Publication>() {
            @Override
            public String getValue(Publication pub) 
            {
                return pub.getSchema();
            }
        };
        schemaColumn.setSortable(true);

        stateColumn = new TextColumn<Publication>() {
            @Override
            public String getValue(Publication pub) 
            {
                return pub.getStateText();
            }
        };
        stateColumn.setSortable(true);

        lastColumn = new TextColumn<Publication>() {
            @Override
            public String getValue(Publication pub) 
            {
                return pub.getLstupdate();
            }
        };
        lastColumn.setSortable(true);
        

        TextColumn<Publication> messageColumn = new TextColumn<Publication>() {
            @Override
            public String getValue(Publication pub) 
            {
                return pub.getMessage();
            }
        };
        table.addColumn(schemaColumn, "Schema");
        table.addColumn(nameColumn, "Table");
        table.addColumn(stateColumn, "State");
        table.addColumn(lastColumn, "Last Update");
        table.addColumn(messageColumn, "Detail");
        
        // The percentage widths of the five text columns add up to 100, and the checkbox column
        // has a fixed 10 px on top of that.
        table.setColumnWidth(checkboxColumn, 10.0, Style.Unit.PX);
        table.setColumnWidth(nameColumn, 20.0, Style.Unit.PCT);
        table.setColumnWidth(schemaColumn, 20.0, Style.Unit.PCT);
        table.setColumnWidth(stateColumn, 10.0, Style.Unit.PCT);
        table.setColumnWidth(lastColumn, 15.0, Style.Unit.PCT);
        table.setColumnWidth(messageColumn, 35.0, Style.Unit.PCT);

        // Set the total row count. This isn't strictly necessary, but it affects
        // paging calculations, so its good habit to keep the row count up to date.
        table.setRowCount(100, /*isRowCountExact*/false);

        table.setVisibleRange(0, 20);

        AsyncDataProvider<Publication> dataProvider = new AsyncDataProvider<Publication>() 
        {
            /**
             * Called when the table requests a new range of data; reloads it from the server.
             */
            protected void onRangeChanged(HasData<Publication> display) 
            {
                // Runs on paging and, through the ColumnSortEvent.AsyncHandler below, on column
                // sort clicks as well, so both reload through refresh. handled is cleared first
                // because refresh sets it again only if it sends a request.
                handled = false;
                refresh(false);
            }
        };
        dataProvider.addDataDisplay(table);
        ColumnSortEvent.AsyncHandler columnSortHandler = new ColumnSortEvent.AsyncHandler(table);
        table.addColumnSortHandler(columnSortHandler);
        ColumnSortList sortList = table.getColumnSortList();
        // The initial sort is schema ascending, which getOrderBy turns into " ORDER BY 1 ASC,2
        // ASC".
        sortList.push(schemaColumn);
        //we will use upper pager to add dropdown and filters
        upperPager.setDisplay(table);
        pager.setDisplay(table);
        
        HorizontalPanel hp = new HorizontalPanel();
        hp.setWidth("100%");
        hp.add(upperPager);
        schemaText = new LabeledTextBox("Schema:", "Enter Starting Characters of Schema Name or SQL Search Pattern.", 128, "100px", true);
        schemaText.getTextBox().addKeyDownHandler(this);
        hp.add(schemaText);
        tableText = new LabeledTextBox("Table:", "Enter Starting Characters of Table Name or SQL Search Pattern.", 128, "100px", true);
        tableText.getTextBox().addKeyDownHandler(this);
        hp.add(tableText);
        stateBox = new ListBox();
        stateBox.setWidth("200px");
        // The position of each entry matters: refresh and doTask send the selected index (0 to 5)
        // to the server as the state filter, with 0 meaning all states.
        stateBox.insertItem("<All States>", 0);
        stateBox.insertItem(SQDRManager.getMessages().initialText(), 1);
        stateBox.insertItem(SQDRManager.getMessages().subscribedText(), 2);
        stateBox.insertItem(SQDRManager.getMessages().publishedText(), 3);
        stateBox.insertItem(SQDRManager.getMessages().failedText(), 4);
        stateBox.insertItem(SQDRManager.getMessages().publishedText()+"*", 5);
        stateBox.addChangeHandler(new ChangeHandler()
        {
            public void onChange(ChangeEvent event)
            {
                handled = false;
                // The 500 ms delay lets the new selection settle before refresh reads stateBox.
                new Timer()
                {
                    public void run() 
                    {
                        refresh(false);
                    }
                }.schedule(500);
            }
        });
        HorizontalPanel inner = new HorizontalPanel();
        inner.setHeight("36px");
        inner.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        inner.add(stateBox);
        hp.add(inner);
        vp.add(hp);
        vp.add(table);
        vp.add(pager);
        
        add(vp);
        
        // refresh every 15 seconds while the panel is attached
        final ScrollPanel ourWidget = this;
        // Reloads every 15 s unless a request is still pending. The timer cancels itself at the
        // first tick that finds the panel detached, and nothing here starts it again.
        new Timer()
        {
            public void run()
            {
                if (!ourWidget.isAttached())
                    cancel();
                else if (!refreshing)
                {
                    handled = false;
                    refresh(false);
                }
            }
        }.scheduleRepeating(15000);
    }
 
    /**
     * Reload the visible page of publications from the server.
     */
    public void refresh(boolean registerActions)
    {
        // A true argument also registers this panel as the menubar's handler for publications and
        // turns the add items on.
        if (registerActions)
        {
            manager.getMenubar().registerMainHandler(this, "Publication", PUBLICATION_OBJECT);
            manager.getMenubar().getAddButton().setEnabled(true);
            manager.getMenubar().getAddPub().setEnabled(true);
        }

        // The first call only clears firstTime. Later calls stop here while rows are ticked, so
        // the user's selection is not lost to a reload.
        if (firstTime || checkCount>0)
        {
            firstTime = false;
            return;
        }

        // Nothing is fetched while another panel is showing in the main panel.
        if (!this.equals(manager.getMainPanel().getVisibleWidget()))
            return;
        
        
        final StackPanelSubPanel ourWidget = this;

        // Range and order are captured when the request is sent; onSuccess writes rows at this
        // range start even if the user has paged since then.
        final Range range = table.getVisibleRange();
	final ColumnSortList sortList = table.getColumnSortList();
	final String orderBy = getOrderBy(sortList);
	
	refreshing = true;
        // With no entry selected, the index falls back to 0.
        int index = stateBox.getSelectedIndex();
        if (index<0)
            index = 0;
        handled = true;
        manager.getService().getPublications(info, manager.getSessionId(), range, schemaText.getTextBox().getValue().trim(), 
                tableText.getTextBox().getValue().trim(), orderBy, index, new AsyncCallback<Publication[]>() 
        {
            public void onFailure(Throwable caught) 
            {
                if (ourWidget.equals(manager.getMainPanel().getVisibleWidget()))
                {
                    manager.getMenubar().getDeleteButton().setEnabled(false);
                    manager.getMenubar().getDeletePub().setEnabled(false);
                    manager.getMenubar().getViewMetadata().setEnabled(false);
                }
                // On failure the row count drops to 0 and the menu items are turned off, but rows
                // that are already drawn are not removed.
                table.setRowCount(0, true);
                Window.alert("Request failed. \n"+ caught.getMessage());
                refreshing = false;
	    }
      
            public void onSuccess(Publication[] result)
            {
                 // The total number of matching rows comes from the first row's count and is
                 // marked exact, so the pagers can show the last page; an empty result sets the
                 // total to 0.
                 if (result.length!=0)
                    table.setRowCount(result[0].getCount(), true);
                else
                    table.setRowCount(0, true);
                 
                 List<Publication> publications = Arrays.asList(result);
                 // While select-all is on, each newly loaded row is ticked and the menu items stay
                 // on. Otherwise they are turned off, which fits because a reload only gets this
                 // far when checkCount is 0.
                 if (selectAll)
                 {
                     for(Publication item: publications)
                     {
                         item.setChecked(true);
                     }
                     if (ourWidget.equals(manager.getMainPanel().getVisibleWidget()))
                     {
                         manager.getMenubar().getDeleteButton().setEnabled(true);
                         manager.getMenubar().getDeletePub().setEnabled(true);
                         manager.getMenubar().getViewMetadata().setEnabled(true);
                     }
                 }
                 else
                 {
                     if (ourWidget.equals(manager.getMainPanel().getVisibleWidget()))
                     {
                         manager.getMenubar().getDeleteButton().setEnabled(false);
                         manager.getMenubar().getDeletePub().setEnabled(false);
                         manager.getMenubar().getViewMetadata().setEnabled(false);
                     }
                 }
                 table.setRowData(range.getStart(), publications);
                 refreshing =false;
	    }
    	});
    }
    
    public boolean doTask(int task)
    {
        if (task == ADD_TASK)
        {
            // The absolute value of the agent type is compared, so a type of -6 takes the same
            // path as 6.
            int type = Math.abs(info.getType()); 
            if (type == 1 || type == 6)
            {
                final PublicationPanel thisPanel = this;
                // For these two types, the server must accept the session's power user before the
                // add dialog opens; if it refuses, a login dialog asks for a user id and password
                // first.
                manager.getService().validatePowerUser(info, manager.getSessionId(), new AsyncCallback<Void>() 
                {
                    public void onFailure(Throwable caught)
                    {
                        // Create a dialog box and set the caption text
                        final DialogBox dialogBox = new DialogBox();
                        dialogBox.setText("Specify a Privileged User Id for "+info.getHost());

                        // Animation is turned off only when the GWT version string starts with
                        // "2.4.".
                        dialogBox.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));

                        LoginKeyUpHandler enterListener = new LoginKeyUpHandler();
                        
                        // These widgets are stored in fields that LoginKeyUpHandler reads, so each
                        // new login dialog replaces the ones it works with.
                        ptb = new PasswordTextBox();
                        ptb.addKeyUpHandler(enterListener);
                        utb = new TextBox();
                        utb.addKeyUpHandler(enterListener);
                        loginButton = new Button("Connect");
                        // The button starts disabled; LoginKeyUpHandler enables it once both boxes
                        // hold text that is not blank.
                        loginButton.setEnabled(false);
                        loginButton.getElement().setId("connectButton");
                        cancelButton = new Button("Cancel");

                        // Create a panel to hold all of the dialog widgets.
                        VerticalPanel dialogVPanel = new VerticalPanel();
                        dialogVPanel.addStyleName("dialogVPanel");
                        Grid grid = new Grid(3, 2);
                        dialogVPanel.add(grid);

                        grid.setWidget(0, 0, new Label("Userid:"));
                        grid.setWidget(0, 1, utb);
                        grid.setWidget(1, 0, new Label("Password:"));
                        grid.setWidget(1, 1, ptb);
                        HorizontalPanel hp = new HorizontalPanel();
                        hp.setSpacing(15);
                        hp.add(loginButton);
                        hp.add(cancelButton);
                        dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
                        dialogVPanel.add(hp); 

                        dialogBox.setWidget(dialogVPanel);

                        loginButton.addClickHandler(new ClickHandler() 
                        {
                        public void onClick(ClickEvent event) 
                        {
                                // The inputs are locked during the login request. A failure clears
                                // and unlocks both boxes, and a success closes this dialog and
                                // opens the add dialog.
                                loginButton.setEnabled(false);
                                utb.setEnabled(false);
                                ptb.setEnabled(false);
                                manager.getService().loginPowerUser(info, manager.getSessionId(), utb.getText(), ptb.getText(), new AsyncCallback<Void>() 
                                {
                                    public void onFailure(Throwable caught)
                                    {
                                        Window.alert("Login request failed. \n"+ caught.getMessage());
                                        utb.setText("");
                                        ptb.setText("");
                                        utb.setEnabled(true);
                                        ptb.setEnabled(true);
                                    }
                                    public void onSuccess(Void result) 
                                    {
                                            dialogBox.hide();
                                            new PublicationDialog(thisPanel).center();
                                    }
                                });
                            }
                        });

                        cancelButton.addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent event) {
                                dialogBox.hide();
                            }
                        });

                        dialogBox.center();
                        utb.setFocus(true);
                    }

                    public void onSuccess(Void result)
                    {
                        new PublicationDialog(thisPanel).center(); 
                    }
                });
                return true;
            }
            else
            {
                new PublicationDialog(this).center(); 
                return true;
            }
        }
        else if (task == DELETE_TASK)
        {
            // The count is the number of ticked rows, or under select-all the table's total row
            // count, which covers every page and not only the visible one. Three ticked rows make
            // the prompt read "3 publications?" and one row "1 publication?".
            int deleteCount = 0; 
            if (checkCount>0)
                deleteCount = checkCount;
            else if (selectAll)
                deleteCount = table.getRowCount();
            if (deleteCount == 0)
                return false;
            String num = deleteCount + " publication" + ((deleteCount>1)?"s?":"?");
            boolean confirm = Window.confirm("Are you sure you want to delete "+num);
            // Declining the prompt still returns true.
            if (!confirm)
                return true;
            Publication [] pubs = null;
            // Under select-all, pubs stays null and only the filters and state index go with the
            // request.
            if (!selectAll)
            {
                // The array is sized by checkCount and filled with the visible ticked rows in
                // order. If no visible row is ticked, the count is reset and the table reloaded.
                // Empty slots are filled with copies of the last row found, so if checkCount is 3
                // and only rows A and B are ticked on screen, the array is [A, B, B].
                pubs = new Publication[checkCount];
                int i = 0;
                for(Publication pub:table.getVisibleItems())
                {
                    if (!pub.isChecked())
                        continue;
                    pubs[i++]= pub;
                    if (i>=pubs.length)
                        break;
                }
                if (i == 0)
                {
                    checkCount = 0;
                    refresh(false);
                    Window.alert("Invalid selection");
                    return false;
                }
                while (i < pubs.length)
                {
                    pubs[i] = pubs[i-1];
                    i++;
                }
            }
            int index = stateBox.getSelectedIndex();
            if (index<0)
                index = 0;
            manager.getService().deletePublication(info, manager.getSessionId(), pubs, schemaText.getTextBox().getValue().trim(), 
                    tableText.getTextBox().getValue().trim(), index, new AsyncCallback<Integer>() 
            {
                // Both outcomes reset checkCount before calling refresh, so that reload is not
                // skipped by the tick check.
                public void onFailure(Throwable caught) 
                {
                    retval=true;
                    Window.alert("Request failed. \n" + caught.getMessage());
                    checkCount = 0;
                    refresh(false);
                }
                public void onSuccess(Integer result)
                {
                    checkCount = 0; 
                    refresh(false);
                    retval = false;
                }
            });
            return retval;
        }
        else if (task == VIEW_TASK)
        {
            // The rows are chosen exactly as for delete, but there is no confirmation prompt.
            int viewCount = 0; 
            if (checkCount>0)
                viewCount = checkCount;
            else if (selectAll)
                viewCount = table.getRowCount();
            if (viewCount == 0)
                return false;
            Publication [] pubs = null;
            if (!selectAll)
            {
                pubs = new Publication[checkCount];
                int i = 0;
                for(Publication pub:table.getVisibleItems())
                {
                    if (!pub.isChecked())
                        continue;
                    pubs[i++]= pub;
                    if (i>=pubs.length)
                        break;
                }
                if (i == 0)
                {
                    checkCount = 0;
                    refresh(false);
                    Window.alert("Invalid selection");
                    return false;
                }
                while (i < pubs.length)
                {
                    pubs[i] = pubs[i-1];
                    i++;
                }
            }

            int index = stateBox.getSelectedIndex();
            if (index<0)
                index = 0;
            // The -1L argument and the filters are passed as they are. A non-empty result is
            // treated as a file name under the host page's downloads/ path and offered in
            // SaveMetadataDialog; both outcomes close the busy indicator.
            manager.getService().getPublicationMetadata(info, manager.getSessionId(), pubs, -1L, 
                    schemaText.getTextBox().getValue().trim(), tableText.getTextBox().getValue().trim(), index, new AsyncCallback<String>()
                    {
                        public void onFailure(Throwable caught)
                        {
                            BusyIndicator.done();
                            Window.alert("Failed to Retrieve Publication Metadata: "+caught.getMessage());
                        }
                        
                        public void onSuccess(String result)
                        {
                            BusyIndicator.done();
                            if (result != null && result.length()>0)
                            {
                                final String link = com.google.gwt.core.client.GWT.getHostPageBaseURL()+ "downloads/"+result;
                                final String title = result;
                                new SaveMetadataDialog(link, title).center();
     	                    }
                        }
                    });
            // View reports true as soon as the request is sent, whatever the server later answers.
            retval = true;
            return retval;
        }
        // Any other task returns the current retval without doing anything.
        return retval;
    }
    
    public SQDRManager getManager()
    {
        return manager;
    }

    public AgentInfo getInfo()
    {
        return info;
    }

    /**
     * Only ever enables the login button; clearing a box does not disable it again. Enter clicks
     * the button only when it is enabled.
     */
    private class LoginKeyUpHandler implements KeyUpHandler 
    {
        public void onKeyUp(KeyUpEvent event)
        {
            if(utb.getText().trim().length()!=0 && ptb.getText().trim().length()!=0)
            {
                loginButton.setEnabled(true);
            }
            if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER && loginButton.isEnabled())
            {
                loginButton.click();
            }
        }
    }

    /**
     * The 1 s delay lets the typed characters reach the box before refresh reads them. For
     * example, typing "AB" quickly: the first key schedules a reload and clears handled, the
     * second key is ignored, and the reload reads "AB" and sets handled again.
     */
    public void onKeyDown(KeyDownEvent event)
    {
        if (!handled)
            return;
        handled = false;
        new Timer()
        {
            public void run() 
            {
                refresh(false);
            }
        }.schedule(1000);
    }
    
    /**
     * Download closes the dialog and opens the link in a browser window named after the file
     * title; Cancel only closes it.
     */
    public class SaveMetadataDialog extends DialogBox
    {
        private Button saveButton;
        private Button cancelButton;
      
        public SaveMetadataDialog(final String link, final String title)
        {
            setText("Download " + title);
            cancelButton = new Button("Cancel");
            cancelButton.addClickHandler(new ClickHandler()
            {
                public void onClick(ClickEvent event)
                {
                    hide();
                }
            });

            saveButton = new Button("Download");
            saveButton.addClickHandler(new ClickHandler()
            {
                public void onClick(ClickEvent event)
                {
                    hide();
                    Window.open(link, title, "");
                }
            });
            HorizontalPanel inner = new HorizontalPanel();
            inner.setSpacing(25);
            inner.add(cancelButton);
            inner.add(saveButton);
            add(inner);
        } 
    }  

    /**
     * Turns the sort list into column positions instead of column names: schema is 1, table is 2,
     * last update is 3 and state is 4, with at most four keys. An empty list gives " ORDER BY
     * 1,2". For a sort of state descending then schema ascending, the result is " ORDER BY 4
     * DESC,1 ASC".
     */
    protected String getOrderBy(ColumnSortList sortList)
    {
        int sortSize = sortList.size();
        if (sortSize==0)
            return " ORDER BY 1,2";
        
        //For security REASONS (SQL INJECTION) we do not allow User Specified ORDER BY clause
        // Instead we convert to a number!!!
        String helper = " ORDER BY ";
        for(int i=0; i<sortSize && i<4; i++)
        {
            if (i>0)
                helper += ",";
            Object sortColumn = sortList.get(i).getColumn();
            String ascending = sortList.get(i).isAscending()?" ASC":" DESC";
            if (nameColumn.equals(sortColumn))
            {
               helper += "2";
            }
            else if (schemaColumn.equals(sortColumn))
            {
                helper += "1";
                // Schema as the only sort key also sorts by table name, in the same direction, to
                // break ties.
                if (sortSize == 1)
                    helper += ascending+",2";
            }
            else if (stateColumn.equals(sortColumn))
            {
               helper += "4"; 
            }
            else if (lastColumn.equals(sortColumn))
            {
                 helper += "3"; 
            }
            else
            {
                 // Any other column makes the whole clause an empty string rather than a partial
                 // one.
                 helper = "";
                 break;
            }
            helper += ascending;
        }
	return helper;
    }
}
