/*
 * Shows an agent's configuration properties as name/value rows in a cell table and lets the user
 * edit values in place, mark rows for deletion, add or replace a property through a dialog, and
 * then save or undo through the shared menu bar. refresh loads rows from the service and clears
 * any pending deletion marks, while doTask carries out the menu bar's delete, add, save and undo
 * tasks. Rows are two-element String arrays that are edited in place, so the table's visible items
 * are the working copy that save sends back. The enabled state of the save button serves as the
 * unsaved-changes flag.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.EditTextCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Panel that allows editing of the configuration data of an agent.
 */
public class ConfigurationPanel extends ScrollPanel implements StackPanelSubPanel, MenuHandler {

	// List of property names that will be shown to the user in the
	// auto-complete drop-down.
	private static List<String> PROPERTY_NAMES;
	static {
		// Arrays.asList gives a fixed-size list view over the constant array; it is only read, by
		// the add dialog's suggestion oracle.
		PROPERTY_NAMES = Arrays.asList(ConfigConstants.PROPERTY_NAME_ARRAY);
	}
	
	private SQDRManager manager;
	// The info of the agent being configured.
	private AgentInfo info;
	private CellTable<String[]> table;
	private boolean firstTime = true;
	private PushButton saveButton;
	private PushButton undoButton;
	/**
	 * Rows checked for deletion, keyed by property name (row[0]) with the row's value as the
	 * entry; the checkbox column reads its state from here.
	 */
	private HashMap<String, String> deleteMap;
	/**
	 * Number of checked rows; the delete button is enabled only while it is above zero, and
	 * refresh and the delete task reset it to zero.
	 */
	protected int checkCount;
	private Column<String[], Boolean> checkboxColumn;

	// Widgets specific to the add dialog
	private TextBox value;
	private SuggestBox property;
	private Button addButton;
	private Button cancelButton;

	/**
	 * Constructor for the configuration panel.
	 */
	public ConfigurationPanel(AgentInfo agentInfo, SQDRManager mgr) {
		
		// Use an outer panel to supply a small amount of padding from the stack panel header.
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setHeight("100%");
		manager = mgr;
		info = agentInfo;
		deleteMap = new HashMap<String, String>();
		
		saveButton = manager.getMenubar().getSaveButton();
		undoButton = manager.getMenubar().getUndoButton();
		
		// Page size 20 with the project's table resources; refresh and the tasks widen the visible
		// range to the full row count so all rows show on one page.
		table = new CellTable<String[]>(20, (TableResources) GWT.create(TableResources.class));
		table.setWidth("100%");
		
		// Checkbox column marking the properties to be deleted.
		checkboxColumn = new Column<String[], Boolean>(new CheckboxCell(true, false)) {
			@Override
			public Boolean getValue(String[] object) {
				// The checked state comes from deleteMap rather than being stored in the cell, so
				// clearing the map and redrawing unchecks every row.
				return deleteMap.containsKey(object[0]);
			}
		};
		checkboxColumn.setFieldUpdater(new FieldUpdater<String[], Boolean>() {
			@Override
			public void update(int index, String[] object, Boolean value) {
				// Checking adds the row by name and unchecking removes it; the redraw then
				// re-renders the checkboxes from the map.
				if (value)
					deleteMap.put(object[0], object[1]);
				else
					deleteMap.remove(object[0]);
				table.redraw();
				// Tracks checked rows, e.g. checking two rows and unchecking one leaves 1, which
				// keeps delete enabled.
				checkCount += value ? 1 : -1;
				manager.getMenubar().getDeleteButton().setEnabled(checkCount > 0);

			}
		});
		
		// Column showing the property name.
		TextColumn<String[]> nameColumn = new TextColumn<String[]>() {
			@Override
			public String getValue(String[] row) {
				return row[0];
			}
		};
		
		// Value column is editable for easier modifications.
		EditTextCell valueCell = new EditTextCell();
		Column<String[], String> valueColumn = new Column<String[], String>(valueCell) {
			@Override
			public String getValue(String[] row) {
				return row[1];
			}
		};
		valueColumn.setFieldUpdater(new FieldUpdater<String[], String>() {
			@Override
			public void update(int index, String[] object, String value) {
				// Only a real change marks the panel dirty; the new value is written into the row
				// array itself, so the table data holds the edit that save later sends.
				if (!value.equals(object[1])) {
					saveButton.setEnabled(true);
					undoButton.setEnabled(true);
					object[1] = value;
				}
			}
		});

		table.addColumn(checkboxColumn);
		table.addColumn(nameColumn, "Name");
		table.addColumn(valueColumn, "Value");

		table.setColumnWidth(checkboxColumn, 5.0, Style.Unit.PCT);
		table.setColumnWidth(nameColumn, 15.0, Style.Unit.PCT);
		table.setColumnWidth(valueColumn, 80.0, Style.Unit.PCT);

		table.setRowCount(20, false);
		table.setVisibleRange(0, 200);

		// The range callback does nothing; rows are pushed directly with setRowData in refresh and
		// doTask.
		AsyncDataProvider<String[]> dataProvider = new AsyncDataProvider<String[]>() {
			@Override
			protected void onRangeChanged(HasData<String[]> display) {			
			}
		};
		dataProvider.addDataDisplay(table);
		vp.add(table);
		this.add(vp);
	}

	/**
	 * Called each time a stack item is selected. Request the property data.
	 */
	@Override
	public void refresh(boolean registerActions) {
		// Only a refresh with registerActions set registers this panel as the menu bar's handler;
		// save and undo call refresh(false) to reload without registering again.
		if (registerActions)
			manager.getMenubar().registerMainHandler(this, "Configuration Property", CONFIG_OBJECT);
        manager.getService().getProperties(info, manager.getSessionId(), new AsyncCallback<String[][]>() {
			@Override
			public void onFailure(Throwable caught) {
				table.setRowCount(0, true);
				Window.alert("Request failed. \n" + caught.getMessage());
			}

			@Override
			public void onSuccess(String[][] result) {
				// A reload drops all deletion marks and the checked count, since the rows they
				// referred to are replaced.
				deleteMap.clear();
				checkCount = 0;
				// A null or empty result disables the add button and shows no rows; otherwise the
				// visible range is widened to the result length, e.g. 35 properties become one
				// 35-row page instead of the default 20.
				if (result == null || result.length == 0) {
                    manager.getMenubar().getAddButton().setEnabled(false);
					table.setRowCount(0, true);
				} else {
					manager.getMenubar().getAddButton().setEnabled(true);
					table.setVisibleRange(0, result.length);
					table.setRowCount(result.length, true);
				}
				// A null result becomes an empty list so setRowData still runs and clears the old
				// rows.
				List<String[]> properties = Arrays.asList(result == null ? new String[0][] : result);
				table.setRowData(0, properties);
			}
        });
	}
	
	/**
	 * Callback for the toolbar. Make the requested change to an existing
	 * property or add a new one.
	 */
	@Override
	public boolean doTask(int task) {
		// Delete
		if (task == DELETE_TASK) {
			// Copies the visible rows into an array so matched rows can be nulled and then
			// compacted.
			String [][] properties = table.getVisibleItems().toArray(new String[0][0]);
			int deleted = 0;
			int index = 0;
			for (String[] property : properties) {
				// remove both tests for a mark and clears it, so the entries of deleted rows leave
				// deleteMap.
				if (deleteMap.remove(property[0]) != null) {
					properties[index] = null;
					deleted++;
				}
				index++;
			}
			checkCount = 0;
			// Sized to the rows that remain, e.g. 5 rows with 2 checked gives 3; the loop below
			// copies the non-null rows in their original order.
			String[][] newProperties = new String[properties.length - deleted][];
			int toIndex = 0;
			for (String[] property : properties)
				if (property != null)
					newProperties[toIndex++] = property;
			table.setVisibleRange(0, newProperties.length);
			table.setRowCount(newProperties.length, true);
			table.setRowData(0, Arrays.asList(newProperties));
			table.redraw();
			// Deletion is only local until saved; enabling save and undo marks it as unsaved.
			saveButton.setEnabled(true);
			undoButton.setEnabled(true);
		}
		// Add
		else if (task == ADD_TASK) {

			final DialogBox dialogBox = new DialogBox();
			dialogBox.setText("Add Configuration Property");
			dialogBox.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));

			// One handler on both fields enables Add once a name is typed and makes Enter trigger
			// it.
			AddKeyUpHandler enterListener = new AddKeyUpHandler();
	    	
			// Create the attribute and value fields.
			value = new TextBox();
			value.addKeyUpHandler(enterListener);
			
			MultiWordSuggestOracle oracle = new MultiWordSuggestOracle();
			oracle.addAll(PROPERTY_NAMES);
			property = new SuggestBox(oracle);
	    	property.addKeyUpHandler(enterListener);

			addButton = new Button("Add");
			addButton.setEnabled(false);
			addButton.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					// Both fields are trimmed; an empty name is ignored and leaves the dialog
					// open.
					String name = property.getText().trim();
					String propertyValue = value.getText().trim();
					if (name.length() == 0)
						return;
					
					boolean found = false; // true if the property is replaced rather than added.
					List<String[]> changed = null;
					List<String[]> current = table.getVisibleItems();
					// One slot larger than the current row count, to make room for an appended
					// property.
					String [][] newArray = new String[table.getRowCount() + 1][];
					int toIndex = 0;
					for(String[] item : current) {
						// Names match case-insensitively; on a match only the value changes and
						// the existing name keeps its spelling, so a differently cased name
						// updates that row instead of adding one.
						if (item[0].equalsIgnoreCase(name)) {
							// replace and exit;
							found = true;
							item[1] = propertyValue;
							changed = current;
							break;
						}
						newArray[toIndex++] = item;
					}
					
					// If none found, then add a new one.
					if (!found) {
						String[] newItem = new String[2];
						newItem[0] = name;
						newItem[1] = propertyValue;
						newArray[toIndex++] = newItem;
						changed = Arrays.asList(newArray);
					}

					// Show the added data
					table.setVisibleRange(0, changed.size());
					table.setRowCount(changed.size(), true);
					table.setRowData(0, changed);
					table.redraw();
					saveButton.setEnabled(true);
					undoButton.setEnabled(true);
					dialogBox.hide();
				}
			});

			cancelButton = new Button("Cancel");
			cancelButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                        dialogBox.hide();
                }
        });

			addButton.getElement().setId("addButton");

			VerticalPanel dialogVPanel = new VerticalPanel();
			dialogVPanel.addStyleName("dialogVPanel");
			Grid grid = new Grid(3, 2);
			dialogVPanel.add(grid);
			grid.setWidget(0, 0, new Label("Name:"));
			grid.setWidget(0, 1, property);
			grid.setWidget(1, 0, new Label("Value:"));
			grid.setWidget(1, 1, value);
			dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
			HorizontalPanel hp = new HorizontalPanel();
			hp.setSpacing(25);
			hp.add(addButton);
			hp.add(cancelButton);
			dialogVPanel.add(hp);

			dialogBox.setWidget(dialogVPanel);
			dialogBox.center();
			property.setFocus(true);
		
		}
		// Save
		else if (task == SAVE_TASK) {
		
			// Declining the confirmation returns true without sending anything; the message
			// depends on whether the agent type is positive.
			if (!Window.confirm("Are you sure you want to save the configuration data? " +
						(info.getType() > 0 ? "This will restart the agent if it's currently running" : 
									   "The change will not take effect until you restart the remote Capture Agent.")))
				return true;
			
			// The visible rows carry the in-place edits, additions and deletions, so they form the
			// full property set sent to the service.
			List<String []> newValues = table.getVisibleItems();
			String[][] properties = newValues.toArray(new String[0][0]);
			
			// Buttons are disabled while the request runs and re-enabled on failure so the edits
			// can be saved again; on success refresh(false) reloads the saved state.
			saveButton.setEnabled(false);
			undoButton.setEnabled(false);
	        manager.getService().setProperties(info, manager.getSessionId(), properties, new AsyncCallback<Void>() {
				@Override
				public void onFailure(Throwable caught) {
					Window.alert("Request failed. \n" + caught.getMessage());
					saveButton.setEnabled(true);
					undoButton.setEnabled(true);
				}
					
				@Override
				public void onSuccess(Void result) {
					refresh(false);
				}
	        });
			
		// Undo
		} else if (task == UNDO_TASK) {

			// Undo discards local edits by reloading the rows from the service; disabling save
			// also clears the unsaved-changes flag.
			saveButton.setEnabled(false);
			undoButton.setEnabled(false);
			refresh(false);
						
		}
		// Returns true for the add task; the other tasks reach this line with false, and a
		// declined save confirmation has already returned true.
		return task == ADD_TASK;
	}

	
	private class AddKeyUpHandler implements KeyUpHandler {
		@Override
		public void onKeyUp(KeyUpEvent event) {
			// Add is enabled once the name has text and is not disabled again if the text is
			// cleared; the click handler still ignores an empty name.
			if (property.getText().trim().length() != 0) {
		    	addButton.setEnabled(true);
		    }
		    // Catch enter
		    if (event.getNativeKeyCode() == 13) { 
		    	if (addButton.isEnabled()) { 
		    		addButton.click();
		    	}
		    }
		}
	}

	/**
	 * Return true if any of the data values have been modified.
	 */
	public boolean hasUnsavedChanges() {
		// Every local change enables the save button, and save and undo disable it, so its state
		// marks pending edits.
		return saveButton.isEnabled();
	}
    

}
