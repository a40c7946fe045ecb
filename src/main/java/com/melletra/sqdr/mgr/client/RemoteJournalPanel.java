/*
 * Shows an agent's configured remote journals in an editable cell table and sends local changes
 * back through the manager's service. refresh loads the rows from the server. Checkbox ticks
 * collect rows in deleteMap, while cell edits and added rows collect in updateMap, and the shared
 * menubar's save and undo buttons are enabled whenever there is pending work. Saving makes one
 * asynchronous call at a time: first every queued update, then every queued delete, then a reload.
 * Undo drops queued edits and reloads, and a successful reload also empties deleteMap.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.EditTextCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RemoteJournalPanel extends ScrollPanel implements StackPanelSubPanel, MenuHandler {
   private SQDRManager manager;
   private AgentInfo info;
   private CellTable<RemoteJournal> table;
   private boolean firstTime = true;
   private PushButton saveButton;
   private PushButton undoButton;
   /**
    * Rows ticked for deletion, keyed by journal name, so ticking the same row twice keeps one
    * entry. The entries stay here after the delete task hides the rows, because
    * deleteRemoteJournals drains this map during a save.
    */
   private HashMap<String, RemoteJournal> deleteMap;
   /**
    * Edited or newly added rows, keyed by name and holding the same objects the table shows, so
    * several edits to one row collapse into a single entry. saveUpdates removes an entry only
    * after the server accepts it.
    */
   private HashMap<String, RemoteJournal> updateMap;
   /**
    * Tracks ticked boxes by adding or subtracting one per checkbox change. It drives the menubar's
    * delete button and is reset to zero on reload and after a delete.
    */
   protected int checkCount;
   private Column<RemoteJournal, Boolean> checkboxColumn;
   private TextBox value;
   private SuggestBox property;
   private Button addButton;
   private Button cancelButton;
   
   public RemoteJournalPanel(AgentInfo agentInfo, SQDRManager mgr) {
      VerticalPanel vp = new VerticalPanel();
      vp.setWidth("100%");
      vp.setHeight("100%");
      this.manager = mgr;
      this.info = agentInfo;
      this.deleteMap = new HashMap<String, RemoteJournal>();
      this.updateMap = new HashMap<String, RemoteJournal>();
      this.saveButton = manager.getMenubar().getSaveButton();
      this.undoButton = manager.getMenubar().getUndoButton();
      this.table = new CellTable<RemoteJournal>(20, (TableResources) GWT.create(TableResources.class));
      table.setWidth("100%");
      // The checkbox state is read from deleteMap rather than kept in the cell, so ticks survive
      // redraws and the row data being replaced.
      this.checkboxColumn = new Column<RemoteJournal, Boolean>(new CheckboxCell(true, false)) {
         @Override
         public Boolean getValue(RemoteJournal object) {
            return deleteMap.containsKey(object.name);
         }
      };
      checkboxColumn.setFieldUpdater(new FieldUpdater<RemoteJournal, Boolean>() {
         public void update(int index, RemoteJournal object, Boolean value) {
            if(value) {
               deleteMap.put(object.name, object);
            }
            else {
               deleteMap.remove(object.name);
            }
            table.redraw();
            // The counter runs after the map update. Unticking after a reload has zeroed it can
            // push it below zero, which still leaves the delete button disabled.
            checkCount += value ? 1 : -1;
            manager.getMenubar().getDeleteButton().setEnabled(checkCount > 0);
         }
      });

      TextColumn<RemoteJournal> nameColumn = new TextColumn<RemoteJournal>() {
         @Override
         public String getValue(RemoteJournal journal) {
            return journal.name;
         }
      };

      final EditTextCell hostCell = new EditTextCell();
      Column<RemoteJournal, String> hostColumn = new Column<RemoteJournal, String>(hostCell) {
         @Override
         public String getValue(RemoteJournal journal) {
            return journal.host;
         }
      };
      // Each editable column follows the same pattern: ignore an unchanged value, otherwise write
      // into the row object in place and queue that row in updateMap. The early return means
      // opening and closing an edit without changing it does not enable save.
      hostColumn.setFieldUpdater(new FieldUpdater<RemoteJournal, String>() {
         public void update(int index, RemoteJournal object, String value) {
            if(value.equals(object.host)) {
               return;
            }
            saveButton.setEnabled(true);
            undoButton.setEnabled(true);
            object.host = value;
            updateMap.put(object.name, object);
         }
      });
      
      final EditTextCell libraryCell = new EditTextCell();
      Column<RemoteJournal, String> libraryColumn = new Column<RemoteJournal, String>(libraryCell) {
         @Override
         public String getValue(RemoteJournal journal) {
            return journal.jrnlib;
         }
      };
      libraryColumn.setFieldUpdater(new FieldUpdater<RemoteJournal, String>() {
         public void update(int index, RemoteJournal object, String value) {
            if(value.equals(object.jrnlib)) {
               return;
            }
            saveButton.setEnabled(true);
            undoButton.setEnabled(true);
            object.jrnlib = value;
            updateMap.put(object.name, object);
         }
      });
      
      final EditTextCell journalCell = new EditTextCell();
      Column<RemoteJournal, String> journalColumn = new Column<RemoteJournal, String>(journalCell) {
         @Override
         public String getValue(RemoteJournal journal) {
            return journal.jrnname;
         }
      };
      journalColumn.setFieldUpdater(new FieldUpdater<RemoteJournal, String>() {
         public void update(int index, RemoteJournal object, String value) {
            if(value.equals(object.jrnname)) {
               return;
            }
            saveButton.setEnabled(true);
            undoButton.setEnabled(true);
            object.jrnname = value;
            updateMap.put(object.name, object);
         }
      });
      
      final EditTextCell userCell = new EditTextCell();
      Column<RemoteJournal, String> userColumn = new Column<RemoteJournal, String>(userCell) {
         @Override
         public String getValue(RemoteJournal journal) {
            return journal.uid;
         }
      };
      userColumn.setFieldUpdater(new FieldUpdater<RemoteJournal, String>() {
         public void update(int index, RemoteJournal object, String value) {
            if(value.equals(object.uid)) {
               return;
            }
            saveButton.setEnabled(true);
            undoButton.setEnabled(true);
            object.uid = value;
            updateMap.put(object.name, object);
         }
      });
      
      final EditTextCell pwdCell = new EditTextCell();
      Column<RemoteJournal, String> pwdColumn = new Column<RemoteJournal, String>(pwdCell) {
         @Override
         public String getValue(RemoteJournal journal) {
            return journal.cred;
         }
      };
      pwdColumn.setFieldUpdater(new FieldUpdater<RemoteJournal, String>() {
         public void update(int index, RemoteJournal object, String value) {
            if(value.equals(object.cred)) {
               return;
            }
            saveButton.setEnabled(true);
            undoButton.setEnabled(true);
            object.cred = value;
            updateMap.put(object.name, object);
         }
      });

      final EditTextCell schemaCell = new EditTextCell();
      Column<RemoteJournal, String> schemaColumn = new Column<RemoteJournal, String>(schemaCell) {
         @Override
         public String getValue(RemoteJournal journal) {
            return journal.rschema;
         }
      };
      schemaColumn.setFieldUpdater(new FieldUpdater<RemoteJournal, String>() {
         public void update(int index, RemoteJournal object, String value) {
            if(value.equals(object.rschema)) {
               return;
            }
            saveButton.setEnabled(true);
            undoButton.setEnabled(true);
            object.rschema = value;
            updateMap.put(object.name, object);
         }
      });

      table.addColumn(checkboxColumn);
      table.addColumn(nameColumn, "Name");
      table.addColumn(hostColumn, "Host");
      table.addColumn(libraryColumn, "Library");
      table.addColumn(journalColumn, "Journal");
      table.addColumn(userColumn, "User");
      table.addColumn(pwdColumn, "Password");
      table.addColumn(schemaColumn, "Agent Schema");
      table.setColumnWidth(checkboxColumn, 5.0, Style.Unit.PCT);
      table.setColumnWidth(nameColumn, 15.0, Style.Unit.PCT);
      table.setColumnWidth(hostColumn, 20.0, Style.Unit.PCT);
      table.setColumnWidth(libraryColumn, 10.0, Style.Unit.PCT);
      table.setColumnWidth(journalColumn, 10.0, Style.Unit.PCT);
      table.setColumnWidth(userColumn, 10.0, Style.Unit.PCT);
      table.setColumnWidth(pwdColumn, 20.0, Style.Unit.PCT);
      table.setColumnWidth(schemaColumn, 10.0, Style.Unit.PCT);
      // The table starts with an assumed 20 rows and a 0 to 200 window until refresh replaces both
      // with the real row count.
      table.setRowCount(20, false);
      table.setVisibleRange(0, 200);
      
      // Rows are pushed with setRowData from refresh, doTask and addRemoteJournal, so range
      // changes from the table do not trigger a fetch.
      AsyncDataProvider<RemoteJournal> dataProvider = new AsyncDataProvider<RemoteJournal>() {
         @Override
         protected void onRangeChanged(HasData<RemoteJournal> display) {
         }
      };
      dataProvider.addDataDisplay(this.table);
      vp.add(table);
      this.add(vp);
   }

   /**
    * Only registers with the menubar when asked, so the internal reloads after save or undo pass
    * false and do not register again.
    */
   public void refresh(boolean registerActions) {
      if(registerActions) {
         manager.getMenubar().registerMainHandler(this, "Remote Journals", OTHER_OBJECT);
      }
      manager.getService().getConfiguredRemoteJournals(info, manager.getSessionId(), new AsyncCallback<RemoteJournal[]>() {
         public void onFailure(Throwable caught) {
            // On failure the rows are cleared rather than left showing stale data, and the queued
            // maps are left untouched.
            table.setRowCount(0, true);
            Window.alert("Request failed. \n"+caught.getMessage());
         }

         @Override
         public void onSuccess(RemoteJournal[] result) {
            // A reload resets deletion state but not updateMap. Callers that need a full discard,
            // such as undo, clear updateMap themselves.
            deleteMap.clear();
            checkCount = 0;
            if(result == null || result.length == 0) {
               manager.getMenubar().getAddButton().setEnabled(true);
               table.setRowCount(0, true);
            }
            else {
               manager.getMenubar().getAddButton().setEnabled(true);
               // The visible range is widened to the result length so every row shows, instead of
               // being cut off at the 20-row page size set in the constructor.
               table.setVisibleRange(0, result.length);
               table.setRowCount(result.length, true);
            }
            List<RemoteJournal> properties = result == null ? Collections.<RemoteJournal>emptyList() : Arrays.asList(result);
            table.setRowData(0, properties);
         }
      });
   }

   /**
    * The returned value is true only for add and save, including a save the user cancels at the
    * confirm prompt. Delete and undo return false.
    */
   public boolean doTask(int task) {
      // Delete
      if(task == DELETE_TASK) {
         // We have to redraw the table without ones that were checked
         RemoteJournal[] properties = table.getVisibleItems().toArray(new RemoteJournal[0]);
         // Ticked rows are nulled in a copy of the visible items and then compacted. For example,
         // rows [A, B, C] with B ticked become [A, null, C], deleted is 1, and the new array is
         // [A, C].
         int deleted = 0; int index = 0;
         for(RemoteJournal property : properties) {
            if(deleteMap.containsKey(property.name)) {
               properties[index] = null;
               ++deleted;
            }
            ++index;
         }
         // Deleted rows only disappear from the table here. They stay in deleteMap, and the server
         // sees nothing until save.
         checkCount = 0;
         RemoteJournal[] newProperties = new RemoteJournal[properties.length - deleted];
         int toIndex = 0;
         for(RemoteJournal property : properties) {
            if(property != null) {
               newProperties[toIndex++] = property;
            }
         }
         table.setVisibleRange(0, newProperties.length);
         table.setRowCount(newProperties.length, true);
         table.setRowData(0, Arrays.asList(newProperties));
         table.redraw();
         saveButton.setEnabled(true);
         undoButton.setEnabled(true);
      }
      // Add
      else if(task == ADD_TASK) {
         new JournalDialog(this).center();
      }
      // Save
      else if(task == SAVE_TASK) {
         if(!Window.confirm("Are you sure you want to save the remote journal configuration changes? ")) {
            // Just bail
            return true;
         }
         // The busy indicator stays up across the whole chain of calls, and is cleared by
         // validation failure, any call failure, or the final step of deleteRemoteJournals.
         BusyIndicator.busy();
         saveButton.setEnabled(false);
         undoButton.setEnabled(false);
         saveUpdates();
      }
      // Undo
      else if(task == UNDO_TASK) {
         saveButton.setEnabled(false);
         undoButton.setEnabled(false);
         // Undo discards local state, queued edits included, by reloading from the server rather
         // than reverting each row.
         updateMap.clear();
         // refresh(false) reloads without registering with the menubar again.
         refresh(false);
      }
      return (task == ADD_TASK || task == SAVE_TASK);
   }

   /**
    * Sends one queued update per call and recurses from the success callback until updateMap is
    * empty, then hands over to deletes. On a failure the remaining entries stay queued and save is
    * re-enabled, so pressing save again resumes with whatever is left.
    */
   private void saveUpdates() {
      if(updateMap.isEmpty()) {
         deleteRemoteJournals();
         return;
      }
      @SuppressWarnings("cast")
      RemoteJournal jrn = null;
      // Takes any one entry. HashMap order is unspecified, so the order in which rows are saved is
      // not the order they were edited.
      for(RemoteJournal temp : updateMap.values()) {
         jrn = temp;
         break;
      }
      final RemoteJournal save = jrn;
      // These normalisations change the shared row object, so the table shows the upper-cased
      // schema and trimmed names even if validation then stops the save. Library and journal name
      // are trimmed but not checked for emptiness.
      save.setRschema(save.getRschema().toUpperCase());
      save.setJrnlib(save.getJrnlib().trim());
      save.setJrnname(save.getJrnname().trim());
      // A row missing host, password, user or schema stops the whole chain. It stays in updateMap,
      // so the next save attempt hits the same row first.
      if(save.getHost().trim().length() == 0 || save.getCred().trim().length() == 0 ||
            save.getUid().trim().length() == 0 || save.getRschema().trim().length() == 0) {
         Window.alert("Unable to save remote journal information for "+save.name+". Please provide values for all missing fields.");
         saveButton.setEnabled(true);
         undoButton.setEnabled(true);
         BusyIndicator.done();
         return;
      }
      manager.getService().configureRemoteJournal(info, manager.getSessionId(), save, new AsyncCallback<Void>() {
         
         public void onFailure(Throwable caught) {
            BusyIndicator.done();
            Window.alert("Unable to save remote journal information for "+save.name+". \n"+caught.getMessage());
            saveButton.setEnabled(true);
            undoButton.setEnabled(true);
         }

         @Override
         public void onSuccess(Void result) {
            // The entry is removed only after the server accepts it, so a failed row is retried on
            // the next save.
            updateMap.remove(save.name);
            saveUpdates();
         }
         
      });
   }
   
   /**
    * Sends each queued delete as a configureRemoteJournal call whose RemoteJournal has only its
    * name copied. The other fields stay as the no-argument constructor leaves them. When the map
    * is empty it ends the save by clearing the busy indicator and reloading.
    */
   private void deleteRemoteJournals() {
      if(deleteMap.isEmpty()) {
         BusyIndicator.done();
         refresh(false);
         return;
      }
      @SuppressWarnings("cast")
      RemoteJournal jrn = null;
      for(RemoteJournal temp : deleteMap.values()) {
         jrn = temp;
         break;
      }
      final RemoteJournal save = new RemoteJournal();
      save.name = jrn.name;
      manager.getService().configureRemoteJournal(info, manager.getSessionId(), save, new AsyncCallback<Void>() {
         public void onFailure(Throwable caught) {
            BusyIndicator.done();
            Window.alert("Unable to delete remote journal information for "+save.name+". \n"+caught.getMessage());
            saveButton.setEnabled(true);
            undoButton.setEnabled(true);
         }

         @Override
         public void onSuccess(Void result) {
            deleteMap.remove(save.name);
            // Control goes back through saveUpdates, which finds updateMap empty and calls this
            // method again for the next delete.
            saveUpdates();
         }
      });
   }

   /**
    * Enables the add button once the property box holds non-blank text, and presses it on Enter
    * while it is enabled. Clearing the text does not disable the button again.
    */
   private class AddKeyUpHandler implements KeyUpHandler {

      public void onKeyUp(KeyUpEvent event) {
         if(property.getText().trim().length() != 0) {
            addButton.setEnabled(true);
         }
         if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER && addButton.isEnabled()) {
            addButton.click();
         }
      }
   }

   /**
    * The save button's enabled state stands in for pending changes. It is set on any edit, add or
    * delete and cleared by save, undo and validation-free completion.
    */
   public boolean hasUnsavedChanges() {
      return this.saveButton.isEnabled();
   }

   public SQDRManager getManager() {
      return manager;
   }

   public AgentInfo getInfo() {
      return info;
   }

   /**
    * Called with a new row, typically from JournalDialog. The row is appended to the visible rows
    * and queued as an update, so it reaches the server only on save.
    */
   public void addRemoteJournal(RemoteJournal remote) {
      // First see if the key is already defined
      Boolean exists = false;
      for(RemoteJournal jrn : table.getVisibleItems()) {
         if(remote.name.equals(jrn.name)) {
            exists = true;
            break;
         }
      }
      // A name ticked for deletion is still treated as taken, since its row may have been hidden
      // by the delete task but not yet removed on the server.
      if(exists || deleteMap.containsKey(remote.name)) {
         Window.alert("A mapping for the journal "+remote.name+" already exists. Please edit the existing entry.");
         return;
      }
      RemoteJournal[] properties = table.getVisibleItems().toArray(new RemoteJournal[0]);
      RemoteJournal[] newProperties = new RemoteJournal[properties.length + 1];
      int toIndex = 0;
      for(RemoteJournal property : properties) {
         // Just to be sure...
         if(property != null) {
            newProperties[toIndex++] = property;
         }
      }
      // Here we need to set the default host = remote db name in lower case.
      if((remote.getHost() == null || remote.getHost().length() == 0) && remote.getRdb() != null) {
         // For example, a blank host with rdb "SALESDB" becomes "salesdb". A host that is already
         // set is kept.
         remote.setHost(remote.getRdb().toLowerCase());
      }
      newProperties[toIndex] = remote;
      // Queuing the new row in updateMap is what makes saveUpdates send it. Editing its cells
      // before save only changes this same queued object.
      updateMap.put(remote.name, remote);
      table.setVisibleRange(0, newProperties.length);
      table.setRowCount(newProperties.length, true);
      table.setRowData(0, Arrays.asList(newProperties));
      table.redraw();
      saveButton.setEnabled(true);
      undoButton.setEnabled(true);
   }

}
