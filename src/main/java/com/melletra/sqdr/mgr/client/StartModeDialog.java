/*
 * Shows a mode list and an optional start-from text box; OK builds a StartupOption from them and
 * sends it with the session id and agent to the service's setStartupMode. Parsing happens before
 * any call, so a bad date stops there with an alert. While the call runs, OK is disabled and
 * BusyIndicator shows busy; success hides the dialog, while failure re-enables OK and alerts the
 * server's message with the dialog still open.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Sets the mode the agent uses on its next start, with an optional date and time to start from.
 */
public class StartModeDialog extends DialogBox {
    /**
     * One pattern serves as placeholder, label text and parser, so changing it changes all three
     * together.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";

    public StartModeDialog(final SQDRManager manager, final AgentInfo info) {
        this.setText("Set Startup Mode");
        final DialogBox dialogBox = this;
        // Animation is turned off only when the GWT version string starts with 2.4.
        this.setAnimationEnabled(!GWT.getVersion().startsWith("2.4."));

        final ListBox modeBox = new ListBox();
        for (StartupOption.Mode mode : StartupOption.Mode.values()) {
            // The item text is the mode's toString and the value its enum name, which valueOf in
            // the OK handler needs to map the choice back.
            modeBox.addItem(mode.toString(), mode.name());
        }
        final TextBox dateBox = new TextBox();
        dateBox.getElement().setAttribute("placeholder", DATE_PATTERN);

        final Button okButton = new Button("OK");
        okButton.getElement().setId("connectButton");
        Button cancelButton = new Button("Cancel");

        VerticalPanel dialogVPanel = new VerticalPanel();
        dialogVPanel.addStyleName("dialogVPanel");
        Grid grid = new Grid(2, 2);
        dialogVPanel.add(grid);
        grid.setWidget(0, 0, new Label("Startup Mode:"));
        grid.setWidget(0, 1, modeBox);
        grid.setWidget(1, 0, new Label("Start From (" + DATE_PATTERN + "):"));
        grid.setWidget(1, 1, dateBox);
        HorizontalPanel hp = new HorizontalPanel();
        hp.setSpacing(15);
        hp.add(okButton);
        hp.add(cancelButton);
        dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
        dialogVPanel.add(hp);
        setWidget(dialogVPanel);

        okButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                StartupOption option = new StartupOption();
                option.setMode(StartupOption.Mode.valueOf(modeBox.getSelectedValue()));
                String date = dateBox.getText().trim();
                // A blank box leaves backStart unset on the option.
                if (date.length() > 0) {
                    try {
                        option.setBackStart(DateTimeFormat.getFormat(DATE_PATTERN).parse(date));
                    } catch (IllegalArgumentException e) {
                        // DateTimeFormat.parse throws IllegalArgumentException on text that does
                        // not fit the pattern; returning here keeps the dialog open and sends
                        // nothing.
                        Window.alert("Enter the date as " + DATE_PATTERN + ".");
                        return;
                    }
                }
                // Disabled so a second click cannot send a second request while this one runs.
                okButton.setEnabled(false);
                BusyIndicator.busy();
                manager.getService().setStartupMode(manager.getSessionId(), info, option, new AsyncCallback<Integer>() {
                    public void onFailure(Throwable caught) {
                        BusyIndicator.done();
                        okButton.setEnabled(true);
                        Window.alert("Failed to Set Startup Mode. \n" + caught.getMessage());
                    }

                    public void onSuccess(Integer result) {
                        BusyIndicator.done();
                        dialogBox.hide();
                    }
                });
            }
        });

        cancelButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Only hides the dialog; a request already sent still completes and runs its
                // callback.
                dialogBox.hide();
            }
        });
    }
}
