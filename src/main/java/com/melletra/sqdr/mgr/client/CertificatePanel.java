/*
 * Shows the certificates held by the SQDR service in a split layout and lets the user add and
 * delete them. The constructor builds the masthead area and a scroll panel. Without a session id
 * it first shows a login dialog, whose success stores the session and a cookie; with one it reuses
 * the manager's context. Either path ends in populateCertificatePanel, which adds the entry
 * controls and calls getCertificates to rebuild the table. Row selection lives in selectAll,
 * checkCount and each CertificateInfo's checked flag, which deleteCertificates reads. Successful
 * adds and deletes reload the list.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CertificatePanel extends SplitLayoutPanel {
    private VerticalPanel upper;
    /**
     * Header checkbox cell, reused by every rebuilt table's select-all header.
     */
    private CheckboxCell hcb = new CheckboxCell(true, false);
    private MastHead mh;
    private SQDRManager mgr;
    public Button loginButton;
    private PasswordTextBox ptb;
    private TextBox utb;
    private TextBox alias;
    private Button helpButton;
    private SessionContext context;
    protected ScrollPanel scrollPanel;
    private Button addButton;
    private TextArea ta;
    private Button deleteButton;
    private Column<CertificateInfo, Boolean> checkboxColumn;
    /**
     * True while the header checkbox is checked; rows cannot then be unchecked one by one, and
     * delete sends the whole certificates array.
     */
    private boolean selectAll = false;
    /**
     * Rows checked one by one while selectAll is false; reset to zero whenever the table is
     * rebuilt or the header is toggled.
     */
    private int checkCount = 0;
    /**
     * The array last returned by the service; the table shows these same objects, so their checked
     * flags are what deleteCertificates reads.
     */
    private CertificateInfo[] certificates;
    private CellTable<CertificateInfo> table;

    public CertificatePanel(SQDRManager sqdrManager) {

	upper = new VerticalPanel();
	upper.setWidth("100%");
	upper.getElement().setAttribute("style", "padding:2px;");
	mh = new MastHead(sqdrManager);
	upper.add(mh);
	// populateCertificatePanel later adds the alias grid and text area to this 200-pixel north
	// region.
	addNorth(upper, 200);
	
	scrollPanel = new ScrollPanel();
	scrollPanel.getElement().getStyle().setMarginLeft(2, Style.Unit.PX);
	this.add(scrollPanel);
	mgr = sqdrManager;
	if (mgr.getSessionId() == null) {
	    final DialogBox dialogBox = new DialogBox();
	    dialogBox.setText("Connect to SQDR Control Center");
	    dialogBox.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));
	    LoginKeyUpHandler enterListener = new LoginKeyUpHandler();

	    ptb = new PasswordTextBox();
	    ptb.addKeyUpHandler(enterListener);
	    utb = new TextBox();
	    utb.addKeyUpHandler(enterListener);

	    helpButton = new Button("Help");
	    helpButton.addClickHandler(new ClickHandler() {
		@Override
		public void onClick(ClickEvent event) {
		    Window.open(
			    GWT.getHostPageBaseURL() + "info/index.html#Connecting_to_SQDR_Manager.htm",
			    "sqdrhelp", "");
		}
	    });
	    loginButton = new Button("Login");
	    // Stays disabled until LoginKeyUpHandler sees non-blank text in both fields.
	    loginButton.setEnabled(false);
	    loginButton.getElement().setId("loginButton");

	    VerticalPanel dialogVPanel = new VerticalPanel();
	    dialogVPanel.addStyleName("dialogVPanel");
	    Grid grid = new Grid(3, 2);
	    dialogVPanel.add(grid);
	    grid.setWidget(0, 0, new Label("Userid:"));
	    grid.setWidget(0, 1, utb);
	    grid.setWidget(1, 0, new Label("Password:"));
	    grid.setWidget(1, 1, ptb);
	    HorizontalPanel buttonPanel = new HorizontalPanel();
	    buttonPanel.setSpacing(25);
	    buttonPanel.add(helpButton);
	    buttonPanel.add(loginButton);
	    dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);

	    dialogVPanel.add(buttonPanel);
	    dialogBox.setWidget(dialogVPanel);

	    loginButton.addClickHandler(new ClickHandler() {

		@Override
		public void onClick(ClickEvent event) {
		    // Inputs are locked while the request is pending. On failure the fields are cleared
		    // and re-enabled, but the button stays off until a key-up finds both fields filled
		    // again.
		    loginButton.setEnabled(false);
		    utb.setEnabled(false);
		    ptb.setEnabled(false);

		    mgr.getService().login(utb.getText(), ptb.getText(), new AsyncCallback<SessionContext>() {

			@Override
			public void onFailure(Throwable caught) {
			    Window.alert("Login request failed. \n" + caught.getMessage());
			    utb.setText("");
			    ptb.setText("");
			    utb.setEnabled(true);
			    ptb.setEnabled(true);
			}

			@Override
			public void onSuccess(SessionContext result) {
			    context = result;
			    mgr.setSessionId(context.getSessionId());
			    // 1000*60*60*24*14 = 1,209,600,000 ms, which is below the int maximum of
			    // 2,147,483,647, so the int product does not overflow before it is widened to
			    // long.
			    long DURATION = 1000 * 60 * 60 * 24 * 14; // 2 Weeks
			    Date expires = new Date(System.currentTimeMillis() + DURATION);
			    SQDRManager.setSessionCookie(context.getSessionId(), expires);
			    mh.setUser(context.getUser());
			    mh.setServer(context.getServer());
			    mh.setVersion(context.getVersion());
			    dialogBox.hide();
			    // Runs only after the session id is stored, because getCertificates passes
			    // mgr.getSessionId() to the service.
			    populateCertificatePanel();
			}
		    });
		}
	    });
	    dialogBox.center();
	    utb.setFocus(true);
	}
	else {
	    context = mgr.getContext();
	    mh.setUser(context.getUser());
	    mh.setServer(context.getServer());
	    mh.setVersion(context.getVersion());
	    populateCertificatePanel();
	}
    }

    /**
     * Drops the current table and its selection, then fetches the list and builds a new table with
     * checkbox, alias and description columns. BusyIndicator.done is called on both outcomes.
     */
    private void getCertificates() {
	BusyIndicator.busy();
	if (table != null) {
	    scrollPanel.remove(table);
	    table = null;
	    // A non-null table means populateCertificatePanel has already run, so deleteButton exists
	    // here.
	    deleteButton.setEnabled(false);
	    // the selection belongs to the old table
	    checkCount = 0;
	    selectAll = false;
	}

	mgr.getService().getCertificates(mgr.getSessionId(), new AsyncCallback<CertificateInfo[]>() {

	    @Override
	    public void onFailure(Throwable caught) {
		BusyIndicator.done();
		Window.alert("Request failed. \n" + caught.getMessage());
	    }

	    @Override
	    public void onSuccess(CertificateInfo[] result) {
		BusyIndicator.done();
		certificates = result;
		// The page size equals the row count, so every certificate appears on a single page.
		table = new CellTable(result.length, (TableResources) GWT.create(TableResources.class));
		checkboxColumn = new Column<CertificateInfo, Boolean>(new CheckboxCell(true, false)) {
		    @Override
		    public Boolean getValue(CertificateInfo object) {
			return object.isChecked();
		    }

		};
		checkboxColumn.setFieldUpdater(new FieldUpdater<CertificateInfo, Boolean>() {

		    @Override
		    public void update(int index, CertificateInfo object, Boolean value) {
			// While select-all is on, a row stays checked: clicking a checked row gives false |
			// true = true, and checkCount is left alone.
			object.setChecked(value | selectAll);
			table.redraw();
			if (!selectAll) {
			    // For example, checking two rows and then unchecking one leaves 1, which keeps
			    // delete enabled.
			    checkCount += value ? 1 : -1;
			}
			deleteButton.setEnabled(checkCount > 0 || selectAll);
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
		    public void update(Boolean value) {
			// Toggling the header discards the individual count. Turning the header off also
			// unchecks every row below, so a count of zero matches the rows.
			selectAll = value;
			checkCount = 0;
			deleteButton.setEnabled(selectAll);
			// Visible items cover all rows because the page size is the full result length.
			for (CertificateInfo item : table.getVisibleItems()) {
			    item.setChecked(value);
			}
			table.redraw();
		    }

		});

		table.addColumn(checkboxColumn, checkboxHeader);

		final TextColumn<CertificateInfo> aliasColumn = new TextColumn<CertificateInfo>() {

		    @Override
		    public String getValue(CertificateInfo cert) {
			return cert.getAlias();
		    }

		};
		final TextColumn<CertificateInfo> descriptionColumn = new TextColumn<CertificateInfo>() {

		    @Override
		    public String getValue(CertificateInfo cert) {
			return cert.getDescription();
		    }

		};

		table.setWidth("100%");
		table.addColumn(aliasColumn, "Alias\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");
		table.addColumn(descriptionColumn, "Certificate");
		table.setColumnWidth(checkboxColumn, 10, Style.Unit.PX);
		table.setColumnWidth(aliasColumn, 40.0, Style.Unit.PCT);
		table.setColumnWidth(descriptionColumn, 50.0, Style.Unit.PCT);
		List<CertificateInfo> rowData = Arrays.asList(result).subList(0, result.length);
		table.setRowData(rowData);
		scrollPanel.add(table);

	    }
	});

    }

    /**
     * Builds the alias box, text area and buttons, then loads the list. It expects to run once
     * after a session exists; each call adds another grid and text area to upper.
     */
    protected void populateCertificatePanel() {
	Grid grid = new Grid(2, 2);
	addButton = new Button("Add Certificate");
	addButton.setEnabled(false);
	addButton.addClickHandler(new ClickHandler() {
	    @Override
	    public void onClick(ClickEvent event) {
		addCertificate();
	    }
	});
	deleteButton = new Button("Delete Certificate");
	deleteButton.setEnabled(false);
	deleteButton.addClickHandler(new ClickHandler() {
	    @Override
	    public void onClick(ClickEvent event) {
		deleteCertificates();
	    }
	});
	alias = new TextBox();
	grid.setWidget(0, 0, new Label("Alias:"));
	grid.setWidget(0, 1, alias);
	grid.setWidget(1, 0, addButton);
	grid.setWidget(1, 1, deleteButton);
	upper.add(grid);
	ta = new TextArea();
	ta.getElement().setAttribute("style", "padding:2px;");
	ta.setCharacterWidth(120);
	ta.setVisibleLines(4);
	ta.setTitle("Enter Certificate");

	// The same handler is registered on the text area and the alias box, so editing either one
	// rechecks both.
	KeyUpHandler handler = null;
	ta.addKeyUpHandler(handler = new KeyUpHandler() {

	    @Override
	    public void onKeyUp(KeyUpEvent event) {
		// A value that is empty or all whitespace counts as blank.
		if (ta.getValue().trim().length() == 0 || alias.getValue().trim().length() == 0) {
		    addButton.setEnabled(false);
		    return;
		}
		addButton.setEnabled(true);
	    }
	});
	alias.addKeyUpHandler(handler);
	upper.add(ta);
	getCertificates();

    }

    /**
     * The count comes from the rows checked one by one, or from every row in select-all mode. For
     * example, 3 gives the prompt "3 certificates?" and 1 gives "1 certificate?".
     */
    protected void deleteCertificates() {
	int deleteCount = 0;
	if (checkCount > 0) {
	    deleteCount = checkCount;
	}
	else if (selectAll) {
	    deleteCount = table.getRowCount();
	}
	if (deleteCount == 0) {
	    return;
	}
	String num = deleteCount + " certificate" + (deleteCount > 1 ? "s?" : "?");
	boolean confirm = Window.confirm("Are you sure you want to delete " + num);
	if (!confirm) {
	    return;
	}
	CertificateInfo[] toBeDeleted;
	if (selectAll) {
	    // Select-all sends the whole fetched array without looking at the checked flags.
	    toBeDeleted = certificates;
	}
	else {
	    // Sized from checkCount and filled with the rows whose flag is set. The count and the
	    // flags are updated together in the column's field updater.
	    toBeDeleted = new CertificateInfo[deleteCount];
	    int i = 0;
	    for (CertificateInfo cert : certificates) {
		if (cert.isChecked()) {
		    toBeDeleted[i++] = cert;
		}
	    }
	    if (i == 0) {
		return;
	    }
	}

	BusyIndicator.busy();
	mgr.getService().deleteCertificates(mgr.getSessionId(), toBeDeleted, new AsyncCallback<Void>() {

	    @Override
	    public void onFailure(Throwable caught) {
		BusyIndicator.done();
		Window.alert("Request failed. \n" + caught.getMessage());
	    }

	    @Override
	    public void onSuccess(Void result) {
		BusyIndicator.done();
		// Reloading rebuilds the table, which also resets the selection state.
		getCertificates();
	    }
	});

    }

    /**
     * Sends the alias and the certificate text exactly as entered; the key-up handler enables the
     * button only when both are non-blank after trimming.
     */
    protected void addCertificate() {
	BusyIndicator.busy();
	CertificateInfo cert = new CertificateInfo();
	cert.setAlias(alias.getValue());
	cert.setCertString(ta.getValue());
	mgr.getService().saveCertificate(mgr.getSessionId(), cert, new AsyncCallback<Void>() {

	    @Override
	    public void onFailure(Throwable caught) {
		BusyIndicator.done();
		Window.alert("Request failed. \n" + caught.getMessage());
	    }

	    @Override
	    public void onSuccess(Void result) {
		BusyIndicator.done();
		ta.setValue("");
		alias.setValue("");
		// Setting the values in code fires no key-up event, so the button is turned off here
		// directly.
		addButton.setEnabled(false);
		getCertificates();
	    }
	});

    }

    /**
     * Shared by the userid and password boxes.
     */
    private class LoginKeyUpHandler implements KeyUpHandler {

	@Override
	public void onKeyUp(KeyUpEvent event) {
	    // The button is enabled only while both fields hold non-blank text.
	    loginButton.setEnabled(utb.getText().trim().length() != 0 && ptb.getText().trim().length() != 0);
	    // Key code 13 is Enter. It submits only if the button is enabled, so pressing Enter with a
	    // blank field does nothing.
	    if (event.getNativeKeyCode() == 13 && loginButton.isEnabled()) {
		loginButton.click();
	    }
	}

    }
}
