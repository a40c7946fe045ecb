/*
 * Searches a remote service for candidate tables, lets the user tick rows in a cell table, and
 * asks the service to add publications for them, either directly or as an SQL script. The Search
 * button fills the table through getPublicationCandidates. The row and header checkboxes keep
 * checkCount and selectAll, which enable Finish and size the array sent to addPublication. The
 * Import button swaps this dialog for a file-upload form, and a successful upload calls
 * addPublication with no table array. On success the parent panel is refreshed, and a non-empty
 * result opens a download dialog.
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
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Arrays;
import java.util.List;

/**
 * One onClick serves Search, Cancel, Finish and Import, telling them apart by comparing the event
 * source with each button field.
 */
public class PublicationDialog extends DialogBox implements ClickHandler {

	/**
	 * Set by the header checkbox; while true, row checks are forced on, checkCount is not kept,
	 * and Finish counts every visible item instead.
	 */
	private boolean selectAll = false;
	
	private CheckboxCell hcb = new CheckboxCell(true, false);
	

	protected Button finishButton;
	protected Button cancelButton;
	protected Button searchButton;

	private SQDRManager manager;
	private AgentInfo info;
	
	private CellTable<Table> table;
	private TextColumn<Table> nameColumn;
	private TextColumn<Table> schemaColumn;
	private TextColumn<Table> journalColumn;
	private Column<Table,Boolean> checkboxColumn;
	/**
	 * Rows ticked one by one since the last search or header toggle; Finish uses it as the length
	 * of the array it sends.
	 */
	private int checkCount = 0;

	private PublicationPanel pubPanel;

	private LabeledTextBox schemaText;

	private boolean iSeries;

	private LabeledTextBox nameText;

	private LabeledTextBox journalText;

	private Header<Boolean> checkboxHeader;

	private Button helpButton;
	private Button importButton;

	private CheckBox export;

	private CheckBox doGrant;
	/**
	 * Mode argument for addPublication: SCRIPT when the export checkbox is ticked, otherwise
	 * PUBLISH.
	 */
	final static public int PUBLISH = 0;
	final static public int SCRIPT = 1;
	
	public PublicationDialog(PublicationPanel pubPanel) {
		
		setText("Add Publications");
		this.pubPanel = pubPanel;
		manager = pubPanel.getManager();
		info = pubPanel.getInfo();
		// A type of 1 or -1 sets iSeries, which names the journal column and shows the journal
		// search field.
		iSeries = Math.abs(info.getType()) == 1;
		VerticalPanel vp = new VerticalPanel();
		vp.setSize("700px", "600px");
		vp.add(new HTML("Search for tables to publish, then select and click Finish to add new Publications<br><br>"));
		ScrollPanel sp = new ScrollPanel();
		sp.setSize("700px", "450px");
		
		// Page size 20; a search later widens the visible range to the whole result.
		table = new CellTable<Table>(20, GWT.<TableResources> create(TableResources.class));
		table.setWidth("100%");
        
		checkboxColumn = new Column<Table,Boolean>(new CheckboxCell(true, false)) {

			@Override
			public Boolean getValue(Table object) {
				return object.isChecked();
			}
        	
        };
        
        checkboxColumn.setFieldUpdater(new FieldUpdater<Table,Boolean>() {

			public void update(int index, Table object, Boolean value) {
				// While select-all is on, OR-ing keeps the row checked, and the redraw repaints a
				// box the user just cleared, since getValue reads isChecked.
				object.setChecked(value|selectAll);
				if(selectAll && ! value) table.redraw();
				// Example: ticking two rows and then clearing one leaves checkCount at 1, so
				// Finish stays enabled.
				if(!selectAll) checkCount += value ? 1 : -1;
				// && binds tighter than ||, so select-all only enables Finish when the table has
				// rows.
				finishButton.setEnabled(checkCount >  0|| selectAll && table.getRowCount() > 0);
			}
        });
        
    
        
        checkboxHeader = new Header<Boolean>(hcb) {

   		 

			@Override
			public Boolean getValue() {
				return selectAll;
			}
        };
        
        checkboxHeader.setUpdater(new ValueUpdater<Boolean>() {

			public void update(Boolean value) {
				selectAll = value;
				// Toggling the header restarts the count at zero and sets every visible row to the
				// header value, so clearing it unticks all rows and disables Finish.
				checkCount = 0;
				for (Table item : table.getVisibleItems()) {
					item.setChecked(value);
				}
				finishButton.setEnabled(selectAll && table.getRowCount() > 0);
				table.redraw();
			}
        });
        table.addColumn(checkboxColumn,checkboxHeader);
        
		schemaColumn = new TextColumn<Table>() {

			public String getValue(Table pub) {
				return pub.getSchema();
			}
        	
        };
        
		nameColumn = new TextColumn<Table>() {

			public String getValue(Table pub) {
				return pub.getName();
			}
        	
        };
        
		journalColumn = new TextColumn<Table>() {

			public String getValue(Table pub) {
				return pub.getJournal();
			}
        	
        };
        

        table.addColumn(schemaColumn, "Schema");
        table.addColumn(nameColumn, "Table");
        // Without iSeries the journal column stays in the table but has a blank header.
        table.addColumn(journalColumn, iSeries ? "Journal" : "");
        table.setColumnWidth(checkboxColumn, 10.0, Style.Unit.PX);
        table.setColumnWidth(nameColumn, 30.0, Style.Unit.PCT);
        table.setColumnWidth(schemaColumn, 30.0, Style.Unit.PCT);
        table.setColumnWidth(journalColumn, 30.0, Style.Unit.PCT);
        
        // An exact count of zero shows an empty table until the first search.
        table.setRowCount(0, true);
        sp.add(table);
        vp.add(sp);
        importButton = new Button("Import");
        importButton.addClickHandler(this);
        doGrant = new CheckBox();
        HorizontalPanel checkBoxPanel = new HorizontalPanel();
        checkBoxPanel.add(new Label("Grant access to \""+info.getUser()+"\":"));
        checkBoxPanel.add(doGrant);
        HorizontalPanel hp = new HorizontalPanel();
        hp.setSize("700px", "50px");
        hp.setSpacing(25);
        schemaText = new LabeledTextBox("Schema:", "Enter Schema Name or SQL Search Pattern.", 128, "100px", true);
        // The upper style only changes display; the search itself upper-cases schema and name
        // before sending them.
        schemaText.getTextBox().addStyleName("upper");
        hp.add(schemaText);
        nameText = new LabeledTextBox("Table Name:", "Enter Schema Name or SQL Search Pattern.", 128, "100px", true);
        nameText.getTextBox().addStyleName("upper");
        hp.add(nameText);
        journalText = new LabeledTextBox("Journal:", "Enter Journal name (LIBRARY/JOURNAL), or leave blank.", 21, "120px", true);
        hp.add(journalText);
        journalText.setVisible(iSeries);
        journalText.getTextBox().addStyleName("upper");
        vp.add(hp);
        
        HorizontalPanel ip = new HorizontalPanel();
        ip.setSpacing(25);
        helpButton = new Button("Help");
        helpButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				Window.open(GWT.getHostPageBaseURL()+"info/index.html#Publishing.htm", "sqdrhelp", "");
				  
			}
        });
        // Types 1, -1, 6 and 7 show the grant checkbox, and type 6 starts with granting ticked.
        if(info.getType() == 1 || info.getType() == -1 || info.getType() == 6 || info.getType() == 7) {
        	if(info.getType() == 6) {
        		doGrant.setValue(Boolean.TRUE);
        	}
        	ip.add(checkBoxPanel);
        }
        // Created here but placed later in its own row above the buttons.
        export = new CheckBox();
        ip.add(helpButton);
        ip.add(importButton);
        searchButton = new Button("Search");
        searchButton.setEnabled(true);
        searchButton.addClickHandler(this);
        ip.add(searchButton);
        finishButton = new Button("Finish");
        cancelButton = new Button("Cancel");
        finishButton.setEnabled(false);
        cancelButton.setEnabled(true);
        finishButton.addClickHandler(this);
        cancelButton.addClickHandler(this);
        ip.add(finishButton);
        ip.add(cancelButton);
        vp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        HorizontalPanel exportPanel = new HorizontalPanel();
        exportPanel.add(new Label("Export to SQL script:"));
        exportPanel.add(export);
        hp = new HorizontalPanel();
        hp.add(exportPanel);
        HorizontalPanel xp = new HorizontalPanel();
        xp.setSize("25px", "25px");
        hp.add(xp);
        vp.add(hp);
        hp = new HorizontalPanel();
        hp.setSize("700px", "25px");
        hp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        hp.add(ip);
        vp.add(hp);
        add(vp);

		
	}


	@Override
	public void onClick(ClickEvent event) {
		Widget sender = (Widget)event.getSource();
		if(sender == searchButton) {
			String journal = journalText.getTextBox().getText();
			// A non-blank journal must contain a slash, as in LIBRARY/JOURNAL; a blank journal
			// skips the check and searches without one.
			if (journal.trim().length() > 0) {
				if (!journal.contains("/")) {
					Window.alert("Invalid Journal Name");
					return;
				}
				
			}
	        // Selection state is reset before new rows arrive, so an old count can't size the
	        // Finish array for the new result.
	        selectAll = false;
	        checkCount = 0;
	        if(table.getRowCount() > 0) {
	        	table.setRowCount(0, true);
	        	table.setRowData(0, Arrays.asList(new Table[0]));
	        	table.redraw();
	        }
	        // Marks 20 rows as an inexact count while the request is pending.
	        table.setRowCount(20, false);
	        // Schema and name are trimmed and upper-cased, while the journal is only trimmed.
	        manager.getService().getPublicationCandidates(info, 
	        		manager.getSessionId(), null,
	        		schemaText.getTextBox().getText().trim().toUpperCase(), 
	        		nameText.getTextBox().getText().trim().toUpperCase(), 
	        		journalText.getTextBox().getText().trim(), 
	        		new AsyncCallback<Table[]>() {

						@Override
						public void onFailure(Throwable caught) {
							table.setRowCount(0, true);
							Window.alert("Failure retreiving table list: "+caught.getMessage());
						}

						@Override
						public void onSuccess(Table[] result) {
							if(result.length != 0) {
								table.setRowCount(result.length, true);
							} else {
								table.setRowCount(0, true);
								Window.alert("No Tables matched the Search Criteria");
							}
							// Widening the visible range to the full result renders every row in
							// the scroll panel instead of pages of 20, and lets Finish walk all
							// rows through getVisibleItems.
							table.setVisibleRange(0, result.length);
							List<Table> tables = Arrays.asList(result);
							table.setRowData(0, tables);
							table.redraw();
						}
	        			
	        });
			
		} else if(sender == cancelButton) {
			PublicationDialog.this.hide();
		} else if (sender == finishButton) {
			// With select-all, every visible row is checked, so the array is sized to all of them.
			if(selectAll)checkCount = table.getVisibleItemCount();
			Table[] selected = new Table[checkCount];
			int i = 0;
			// Collects checked rows in display order and stops once the array is full; for
			// example, with checkCount 3 and five rows of which three are ticked, all three are
			// taken.
			for(Table pub : table.getVisibleItems()) {
				if(! pub.isChecked()) continue;
				selected[i++] = pub;
				if (i >= selected.length)
					break;
			}
			// No checked row was found, so the count is reset and nothing is sent.
			if(i == 0) {
				checkCount = 0;
				Window.alert("Invalid selection");
				return;
			}
			// Cleared in both callbacks before any alert or dialog appears.
			BusyIndicator.busy();
			manager.getService().addPublication(info, 
					manager.getSessionId(), 
					selected, 
					doGrant.getValue(), 
					export.getValue() ? SCRIPT : PUBLISH,
					new AsyncCallback<String>() {

					@Override
					public void onFailure(Throwable caught) {
						BusyIndicator.done();
						Window.alert("Failed to Add Publication: "+caught.getMessage());
						PublicationDialog.this.hide();
					}

					@Override
					public void onSuccess(final String result) {
						BusyIndicator.done();
						PublicationDialog.this.hide();
						pubPanel.refresh(false);
						// A non-empty result is treated as a file name under downloads/ on the
						// host page's base URL.
						if(result != null && result.length() > 0) {
							String link= GWT.getHostPageBaseURL()+"downloads/"+result;
							new SaveLogsDialog(link, result).center();
						}
					}
					
			});
		} else if (sender == importButton) {
			// Create a DialogBox.
			final DialogBox dialogBox = new DialogBox();
			dialogBox.setText("Import Table Names from Text File");
			dialogBox.setAnimationEnabled(true);

			// Create a FormPanel and point it at a service.
			final FormPanel form = new FormPanel();
			form.setMethod(FormPanel.METHOD_POST);
			form.setEncoding(FormPanel.ENCODING_MULTIPART);
			// Posts a multipart form to the FileUpload path beside the host page, with the file in
			// the field named uploader.
			form.setAction(GWT.getHostPageBaseURL()+"FileUpload");

			// Create a panel to hold all of the form widgets.
			VerticalPanel formPanel = new VerticalPanel();
			form.setWidget(formPanel);

			// Create a grid
			final Grid grid = new Grid(3, 1);
			final FileUpload fileUpload = new FileUpload();
			fileUpload.setName("uploader");
			grid.setWidget(0, 0, new Label( "Select a file:"));
			grid.setWidget(1, 0, fileUpload);
			formPanel.add(grid);

			HorizontalPanel buttonPanel = new HorizontalPanel();
			buttonPanel.setSpacing(25);
			Button importHelpButton = new Button("Help");
			importHelpButton.addClickHandler(new ClickHandler() {

				@Override
				public void onClick(ClickEvent event) {
					Window.open(GWT.getHostPageBaseURL()+"info/index.html#Publishing.htm", "sqdrhelp", "");
					  
				}
	        });
			final Button submitButton = new Button("Submit");
			// Stays disabled until the change handler below sees a non-blank file name.
			submitButton.setEnabled(false);
			submitButton.addClickHandler(new ClickHandler() {

				@Override
				public void onClick(ClickEvent event) {
					// The import dialog stays up until the submit-complete handler closes it, since
					// hiding it detaches the form and its response frame.
					form.submit();
				}
	        });
			final Button importCancelButton = new Button("Cancel");
			importCancelButton.addClickHandler(new ClickHandler() {
	            public void onClick(ClickEvent event) {
	            // Cancel brings back the main dialog that was hidden when the import dialog
	            // opened.
	            dialogBox.hide();
	            	PublicationDialog.this.show();
	            }
			});
			buttonPanel.add(importHelpButton);
			buttonPanel.add(submitButton);
			buttonPanel.add(importCancelButton);
			formPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
			formPanel.add(buttonPanel);

			fileUpload.addChangeHandler(new ChangeHandler() {
	        	public void onChange(ChangeEvent event) {
					submitButton.setEnabled(fileUpload.getFilename() != null && fileUpload.getFilename().trim().length() > 0);
				}
			});


			form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
				public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
					dialogBox.hide();
					String result = event.getResults();
					// A response text starting with "Upload OK" counts as success; any other text
					// is shown in an alert, and the main dialog comes back.
					if(result.startsWith("Upload OK")) {
						BusyIndicator.busy();
						// Passes null instead of a table array, but still reads the grant and
						// export settings from the hidden main dialog.
						manager.getService().addPublication(info, 
								manager.getSessionId(), 
								null, 
								doGrant.getValue(),
								export.getValue() ? SCRIPT : PUBLISH,
								new AsyncCallback<String>() {

								@Override
								public void onFailure(Throwable caught) {
									BusyIndicator.done();
									Window.alert("Failed to Add Publication: "+caught.getMessage());
									PublicationDialog.this.hide();
								}

								@Override
								public void onSuccess(final String result) {
									BusyIndicator.done();
									PublicationDialog.this.hide();
									pubPanel.refresh(false);
									if(result != null && result.length() > 0) {
										String link= GWT.getHostPageBaseURL()+"downloads/"+result;
										new SaveLogsDialog(link, result).center();
									}
								}
								
						});
					} else {
						Window.alert("Failed to upload \"Import File\". "+result);
						PublicationDialog.this.show();
					}
				}
			});
			dialogBox.setWidget(form);
			// The main dialog stays hidden while importing and is shown again on cancel or a
			// failed upload.
			this.hide();
			dialogBox.center();
		}
		
	}

	/**
	 * Offers a generated file for download; Download hides the dialog and opens the link in a
	 * window named by the title.
	 */
	public class SaveLogsDialog extends DialogBox {
		private Button saveButton;
		private Button cancelButton;

		public SaveLogsDialog(final String link, final String title) {
			setText("Download "+title);
			cancelButton = new Button("Cancel");
			cancelButton.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					SaveLogsDialog.this.hide();
				}
			});
			saveButton = new Button("Download");
			saveButton.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					SaveLogsDialog.this.hide();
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

}
