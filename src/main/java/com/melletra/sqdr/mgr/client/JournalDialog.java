/*
 * Lets the user pick a local library and journal, then a remote journal, and passes the chosen
 * RemoteJournal to the owning RemoteJournalPanel. The constructor builds the widgets and then
 * calls getJournals, whose callback fills libraryList and the journals map. Picking a library
 * refills journalList from that map, and picking a journal calls onSelectedJournal, which stores
 * the service result in remotes and fills remoteJournalList. Finish is enabled only after that
 * lookup succeeds, and onClick maps the selected remote text back to an entry in remotes.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Vector;

/**
 * Dialog to select remote journals
 *
 */
public class JournalDialog extends DialogBox implements ClickHandler {	
	
	private RemoteJournalPanel journalPanel;
	private SQDRManager manager;
	private AgentInfo info;
	/**
	 * Library name to its journal names, rebuilt by getJournals; library change events read
	 * journal lists from here instead of calling the service again.
	 */
	private HashMap<String, Vector<String>> journals;
	private ListBox libraryList;
	private ListBox journalList;
	private ListBox remoteJournalList;
	private Button helpButton;
	private Button finishButton;
	private Button cancelButton;
	/**
	 * Last result of getRemoteJournals, null until a lookup returns; onClick relies on its entries
	 * matching the items of remoteJournalList by toString text.
	 */
	private RemoteJournal[] remotes;
	
	public JournalDialog(RemoteJournalPanel remoteJournalPanel) {
		setText("Add Remote Journal Mapping");
		journalPanel = remoteJournalPanel;
		manager = journalPanel.getManager();
		info = journalPanel.getInfo();
		journals = new HashMap<String, Vector<String>>();
		
		VerticalPanel vp = new VerticalPanel();
		vp.setSize("500px", "200px");
		
		vp.add(new HTML("Select a Local Journal, then a mapping to a Remote Journal<br><br>"));
		
		libraryList = new ListBox();
		libraryList.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// Index 0 is the "<Select..>" placeholder, so choosing it leaves the journal list
				// and Finish as they were.
				if (libraryList.getSelectedIndex() > 0) {
					// Clearing here and disabling Finish stops a journal from the previously
					// chosen library being submitted under the new one.
					journalList.clear();
					remoteJournalList.setVisible(false);
					finishButton.setEnabled(false);
					
					String library = libraryList.getItemText(libraryList.getSelectedIndex());
					Vector<String> journalsByLibrary = JournalDialog.this.journals.get(library);
					// With no map entry, journalList stays empty, without even the placeholder.
					if (journalsByLibrary == null) {
						return;
					}
					journalList.addItem("<Select..>");
					for (String journal : journalsByLibrary) {
						journalList.addItem(journal);
					}
				}
			}
		});
		libraryList.setWidth("140px");
		
		journalList = new ListBox();
		journalList.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// Skips the "<Select..>" placeholder at index 0, so a remote lookup only runs for
				// a real journal. The earlier remote list is hidden until the new lookup returns.
				remoteJournalList.setVisible(false);
				finishButton.setEnabled(false);
				if (journalList.getSelectedIndex() > 0) {
					onSelectedJournal();
				}
			}
		});
		journalList.setWidth("140px");
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setWidth("100%");
		hp.add(new Label("Library: "));
		hp.add(libraryList);
		hp.add(new Label("Journal: "));
		hp.add(journalList);
		vp.add(hp);

		hp = new HorizontalPanel();
		hp.add(new Label("Remote Journal: "));
		remoteJournalList = new ListBox();
		remoteJournalList.setWidth("350px");
		
		hp.setSpacing(10);
		hp.add(remoteJournalList);
		vp.add(hp);
		
		remoteJournalList.setVisible(false);

		HorizontalPanel ip = new HorizontalPanel();
		ip.setSpacing(25);
		helpButton = new Button("Help");
		helpButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				Window.open(GWT.getHostPageBaseURL() + "info/index.html#RemoteJournaling.htm", "sqdrhelp", "");
			}
		});	
		ip.add(helpButton);

		finishButton = new Button("Finish");
		cancelButton = new Button("Cancel");
		finishButton.setEnabled(false);
		cancelButton.setEnabled(true);
		finishButton.addClickHandler(this);
		cancelButton.addClickHandler(this);
		ip.add(finishButton);
		ip.add(cancelButton);

		hp = new HorizontalPanel();
		hp.setSize("500px", "50px");
		hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		hp.add(ip);
		vp.add(hp);

		add(vp);
		// Runs last because its callback adds items to libraryList, which must already exist.
		getJournals();
	}
	
	/**
	 * Local journal selected, get the list of matching remote journals
	 */
	void onSelectedJournal() {
		BusyIndicator.busy();
		// The library and journal texts are read when the call is made, not when it returns.
		manager.getService().getRemoteJournals(
				info,
				manager.getSessionId(),
				libraryList.getItemText(libraryList.getSelectedIndex()),
				journalList.getItemText(journalList.getSelectedIndex()),
				new AsyncCallback<RemoteJournal[]>() {

					public void onFailure(Throwable caught) {
						BusyIndicator.done();
						Window.alert("Unable to retrieve remote journal information. \n"
								+ caught.getMessage());
					}

					@Override
					public void onSuccess(RemoteJournal[] result) {
						BusyIndicator.done();
						remotes = result;
						remoteJournalList.clear();
						remoteJournalList.setVisible(true);
						// A null or empty result shows one disabled placeholder, yet Finish is
						// still enabled; onClick then builds a new RemoteJournal.
						if (result == null || result.length == 0) {
							remoteJournalList.addItem("<No Remote Journal Detected>");
							remoteJournalList.setEnabled(false);
						} else {
							for (RemoteJournal journal : remotes) {
								remoteJournalList.addItem(journal.toString());
							}
							remoteJournalList.setEnabled(true);
						}
						finishButton.setEnabled(true);
					}
				});
		
	}

	/**
	 * Get the local journals listing.
	 */
	private void getJournals() {
		BusyIndicator.busy();
		manager.getService().getJournals(info, manager.getSessionId(),
				new AsyncCallback<String[][]>() {

					public void onFailure(Throwable caught) {
						BusyIndicator.done();
						Window.alert("Unable to list journals. \n" + caught.getMessage());
						// Without a journal listing no library can be chosen, so the dialog
						// closes.
						JournalDialog.this.hide();
					}

					public void onSuccess(String[][] result) {
						BusyIndicator.done();
						// Added first so the placeholder is always index 0, matching the "> 0"
						// checks in the change handlers.
						libraryList.addItem("<Select..>");
						journals.clear();
						if (result == null) {
							//no journals, quit now
							return;
						}
						// Each row holds the library at [0] and the journal at [1]; rows
						// {A,J1},{B,J2},{A,J3} give libraryList "<Select..>", A, B and map A to
						// [J1, J3].
						for (String[] journal : result) {
							Vector<String> journalsByLibrary = journals.get(journal[0]);
							if (journalsByLibrary == null) {
								journalsByLibrary = new Vector<String>();
								journals.put(journal[0], journalsByLibrary);
								libraryList.addItem(journal[0]);
							}
							journalsByLibrary.add(journal[1]);							
						}						
					}
		});
	}

	/**
	 * Finish or cancel the dialog (selection).
	 */
	public void onClick(ClickEvent event) {
		// Shared by Finish and Cancel; the Help button has its own handler.
		Widget sender = (Widget) event.getSource();
		if (sender == cancelButton) {
			hide();
			return;
		}

		if (sender == finishButton) {
			RemoteJournal remote = null;
			// Library A with journal J1 gives the name "A.J1".
			String name = libraryList.getItemText(libraryList.getSelectedIndex()) + "." + journalList.getItemText(journalList.getSelectedIndex());
			if (remotes == null || remotes.length == 0) {
				remote = new RemoteJournal();
			} else {
				String selectedRemote = remoteJournalList.getItemText(remoteJournalList.getSelectedIndex());
				// Matches by display text, so if two remotes render the same text the earliest one
				// is used.
				for(RemoteJournal temp : remotes) {
					if (temp.toString().equals(selectedRemote)) {
						remote = temp;
						break;
					}
				}
			}
			//add it with empty values for any missing fields
			remote.setName(name);
			if (remote.getHost() == null) {
				remote.setHost("");
			}
			if (remote.getJrnlib() == null) {
				remote.setJrnlib("");
			}
			if (remote.getJrnname() == null) {
				remote.setJrnname("");
			}
			if (remote.getUid() == null) {
				remote.setUid("");
			}
			if (remote.getCred() == null) {
				remote.setCred("");
			}
			if (remote.getRschema() == null) {
				remote.setRschema("");
			}
			// The panel receives the object itself, after its null fields have been set to empty
			// strings.
			journalPanel.addRemoteJournal(remote);
			hide();
		}
	}
}
