/*
 * Builds the first wizard step: two grouped grids collecting database, host and port, then user,
 * password, schema and an SSL checkbox with a link to a certificate page. A single key-release
 * handler watches the six text fields and tells the controller whether Next may be enabled. The
 * wizard reads the field widgets through the getters when verifying and when adding the agent.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class UDBDatabasePanel extends VerticalPanel {
    private TextBox databaseText;
    private TextBox hostText;
    private TextBox portText;
    private TextBox userText;
    private PasswordTextBox passwordText;
    private TextBox schemaText;
    /**
     * Set by addWizardStepController; it must be set before the user types, because the key
     * handler calls it without a null check.
     */
    private WizardStepController controller;
    private CheckBox ssl;

    public UDBDatabasePanel() {

	add(new HTML(SQDRManager.getMessages().addUdbDatabaseText()));
	HorizontalPanel hp = new HorizontalPanel();
	hp.setSpacing(10);

	VerticalPanel vp = new VerticalPanel();
	vp.setSize("200px", "200px");
	vp.setStyleName("sq-widget-group");
	VerticalPanel vp2 = new VerticalPanel();

	// One shared handler instance serves every text field, so any keystroke re-checks all six.
	KeyUpHandler tuh = new UDBKeyUpHandler();

	databaseText = new TextBox();
	// Besides this style, the key handler rewrites the stored text of this field in upper case.
	databaseText.addStyleName("upper");
        databaseText.addKeyUpHandler(tuh);
        databaseText.setMaxLength(255);

	hostText = new TextBox();
        hostText.addKeyUpHandler(tuh);
        hostText.setMaxLength(256);

	portText = new NumericBox();
        portText.addKeyUpHandler(tuh);
        // Five characters fit any TCP port number up to 65535.
        portText.setMaxLength(5);


	Grid grid = new Grid(3, 2);
	vp2.add(grid);
	grid.setWidget(0, 0, new Label(SQDRManager.getMessages().databaseText() + ":"));
	grid.setWidget(0, 1, databaseText);
	grid.setWidget(1, 0, new Label(SQDRManager.getMessages().hostText() + ":"));
	grid.setWidget(1, 1, hostText);
	grid.setWidget(2, 0, new Label(SQDRManager.getMessages().portText() + ":"));
	grid.setWidget(2, 1, portText);

	vp2.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
	vp.add(vp2);
	hp.add(vp);

	vp = new VerticalPanel();
	vp.setSize("200px", "200px");
	vp.setStyleName("sq-widget-group");
	vp2 = new VerticalPanel();

	userText = new TextBox();
        userText.addKeyUpHandler(tuh);
        userText.setMaxLength(255);

	passwordText = new PasswordTextBox();
        passwordText.addKeyUpHandler(tuh);
        passwordText.setMaxLength(255);

    schemaText = new TextBox();
    schemaText.addStyleName("upper");
    // Prefilled, so this field already counts as non-blank in the Next check.
    schemaText.setText("SQDR");
    schemaText.addKeyUpHandler(tuh);
    schemaText.setMaxLength(255);

    // Not watched by the key handler, so SSL never affects whether Next is enabled.
    ssl = new CheckBox();
    ssl.setValue(false);
    
    // Opens the host page with the cert option in a browser window or tab named Certificates,
    // reusing it on later clicks.
    HTML link = new HTML(
   	"<a href=\"" + GWT.getHostPageBaseURL() + "?sqdr.option=cert\" target=\"Certificates\">"+
   	SQDRManager.getMessages().certificateLinkText() + "</a>"
   	);

	grid = new Grid(5, 2);
	vp2.add(grid);
	grid.setWidget(0, 0, new Label(SQDRManager.getMessages().userText() + ":"));
	grid.setWidget(0, 1, userText);
	grid.setWidget(1, 0, new Label(SQDRManager.getMessages().passwordText() + ":"));
	grid.setWidget(1, 1, passwordText);
	grid.setWidget(2, 0, new Label(SQDRManager.getMessages().schemaText() + ":"));
	grid.setWidget(2, 1, schemaText);
    grid.setWidget(3, 0, new Label(SQDRManager.getMessages().sslText() + ":"));
    grid.setWidget(3, 1, ssl);
    // Row 4 column 0 stays empty, so the link sits under the checkbox.
    grid.setWidget(4, 1, link);
	vp2.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
	vp.add(vp2);
	hp.add(vp);

	add(hp);


    }

    public TextBox getDatabaseText() {
        return databaseText;
    }


    private class UDBKeyUpHandler implements KeyUpHandler {


	public void onKeyUp(KeyUpEvent event) {
	    // Only the database field is rewritten as typed; the schema is upper-cased later by the
	    // wizard when it sends the values.
	    if(event.getSource() == databaseText) {
		databaseText.setText(databaseText.getText().toUpperCase());
	    }

	    // Trimming makes a field of only spaces count as empty; example: host "  " keeps Next
	    // disabled even with every other field filled.
	    if (databaseText.getText().trim().length() == 0
		    || hostText.getText().trim().length() == 0
		    || portText.getText().trim().length() == 0
		    || userText.getText().trim().length() == 0
		    || passwordText.getText().trim().length() == 0
		    || schemaText.getText().trim().length() == 0) {
		controller.allowNext(false);
	    } else {
		controller.allowNext(true);
	    }

	}
    }

    public void addWizardStepController(WizardStepController controller) {
	this.controller = controller;
    }

    public TextBox getHostText() {
        return hostText;
    }

    public TextBox getPortText() {
        return portText;
    }

    public TextBox getUserText() {
        return userText;
    }

    public PasswordTextBox getPasswordText() {
        return passwordText;
    }

    public TextBox getSchemaText() {
        return schemaText;
    }

    /**
     * Unboxes the checkbox's Boolean value.
     */
    public boolean isUseSSL() {
        return ssl.getValue();
    }

}
