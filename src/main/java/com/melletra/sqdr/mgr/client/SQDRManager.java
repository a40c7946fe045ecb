/*
 * Boots the SQDR Management Console in the browser and holds the single instance that other panels
 * reach through the static getters. onModuleLoad reads the "sid" cookie. With a cookie it asks the
 * server to validate the session before building anything; without one it builds at once.
 * continueModuleLoad either shows one standalone panel chosen by the URL or builds the full
 * console: mast head and menu on top, footer below, navigation on the left and a stack of panels
 * in the centre. It then fills the console from a validated session, or opens a login dialog whose
 * success stores the session context and cookie.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ButtonBase;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Container class for all of the components of the SQDR Management Console
 *
 * This is the Entry Point called by the browser.
 */
public class SQDRManager implements EntryPoint {
	/**
	 * The message displayed to the user when the server cannot be reached or
	 * returns an error.
	 */
	private static final String SERVER_ERROR = "An error occurred while "
			+ "attempting to contact the server. Please check your network "
			+ "connection and try again.";

	/**
	 * Create a service proxy to talk to the server-side Management service.
	 */
	private final ManagementServiceAsync managementService = GWT
	        .create(ManagementService.class);

	protected FocusWidget sendButton;
	public ButtonBase nameField;
	public Button loginButton;
	private PasswordTextBox ptb;
	private TextBox utb;
	private MastHead mh;
	private NavigationPanel np;
	private LayoutPanel footer;
	private StackLayoutPanel main;
	private MenuAndToolBar mb;
	/**
	 * Null means no session. continueModuleLoad uses this to choose between filling the console
	 * directly and showing the login dialog.
	 */
	private String sessionId;
	/**
	 * Set by the validateSession or login callbacks. continueModuleLoad reads it only while
	 * sessionId is non-null, which after onModuleLoad happens only once validateSession has
	 * succeeded.
	 */
	private SessionContext context;
	private Button helpButton;

	/**
	 * @return the service connection for the manager
	 */
	public ManagementServiceAsync getService() {
		return managementService;
	}

	/**
	 * @return the menubar
	 */
	public MenuAndToolBar getMenubar() {
		return mb;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Both bundles are created once, by GWT deferred binding in the static block, and are shared
	 * by every caller of getMessages and getImages.
	 */
	public static ManagerMessages mgMessages;
	public static Images mgImages;
	static {
		mgMessages = GWT.create(ManagerMessages.class);
		mgImages = GWT.create(Images.class);
	}
	/**
	 * Assigned in onModuleLoad; getManager returns null before then.
	 */
	private static SQDRManager manager;

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {

		SQDRManager.manager = this;

		// This is the cookie written by setSessionCookie, with path "/".
		sessionId = Cookies.getCookie("sid");
		if (sessionId != null) {
			// The UI is built only when the asynchronous validation answers, from either of its
			// callbacks.
			checkSessionId();
		}
		else {
			continueModuleLoad();
		}
	}
	public void continueModuleLoad() {

		RootLayoutPanel rootPanel = RootLayoutPanel.get();
		Map<String,List<String>> parameterMap = Window.Location.getParameterMap();
		// A query such as ?sqdr.option=cert puts only a CertificatePanel in the root panel, with
		// no console and no login. Values are checked in order and without regard to case. The
		// first recognised value wins, and unrecognised values are skipped.
		List<String> options = parameterMap.get("sqdr.option");
		if (options != null) {
			for (String s : options) {
				if (s.equalsIgnoreCase("query")) {
					QueryPanel qp = new QueryPanel(this);
					rootPanel.add(qp);
					return;
				}
				else if (s.equalsIgnoreCase("cert")) {
					CertificatePanel cp = new CertificatePanel(this);
					rootPanel.add(cp);
					return;
				}
				else if (s.equalsIgnoreCase("maint")) {
					MaintenancePanel mp = new MaintenancePanel(this);
					rootPanel.add(mp);
					return;
				}
			}
		}

		// Sizes given to addNorth, addSouth and addWest below are in em: 6.5, 9 and 20.
		DockLayoutPanel dockLayoutPanel = new DockLayoutPanel(Style.Unit.EM);
		rootPanel.add(dockLayoutPanel);

		VerticalPanel north = new VerticalPanel();
		mh = new MastHead(this);
		north.add(mh);
		mb = new MenuAndToolBar(this);
		north.setWidth("100%");
		north.add(mb);
		mb.setHeight("35px");
		dockLayoutPanel.addNorth(north, 6.5);

		footer = new LayoutPanel();
		footer.setStyleName("sq-footer");
		footer.setSize("100%", "9em");
		dockLayoutPanel.addSouth(footer, 9);

		np = new NavigationPanel(this);
		np.setSize("100%", "100%");
		dockLayoutPanel.addWest(np, 20);

		main = new StackLayoutPanel(Style.Unit.EM);
		main.addStyleName("sq-mainPanel");
		main.setSize("100%", "100%");
		// A duration of zero switches stacks immediately.
		main.setAnimationDuration(0);

		main.addSelectionHandler(new SelectionHandler<Integer>() {

			@Override
			public void onSelection(SelectionEvent<Integer> event) {
				// The cast assumes that the fourth stack widget is a ConfigurationPanel. For
				// example, if the user picks stack 1 while that panel has unsaved changes, an
				// alert appears and stack 3 is shown again. Passing false suppresses a new
				// selection event, and the return skips any refresh.
				if (event.getSelectedItem() != 3) {
					if (main.getWidgetCount() > 3) {
						ConfigurationPanel cfg = (ConfigurationPanel)main.getWidget(3);
						if (cfg.hasUnsavedChanges()) {
							Window.alert("Please Save or Undo pending configuration changes.");
							main.showWidget(3, false);
							return;
						}
					}
				}
				// Once a switch is allowed, the newly visible panel is refreshed with force=true.
				// Widgets that do not implement StackPanelSubPanel are left alone.
				Widget visible = main.getVisibleWidget();
				if (visible != null && (visible instanceof StackPanelSubPanel)) {
					((StackPanelSubPanel)visible).refresh(true);
				}
			}

		});

		dockLayoutPanel.add(main);

		// A session that has already been validated fills the mast head from the context and
		// populates navigation, so no login dialog is shown.
		if (sessionId != null) {
			getMastHead().setUser(context.getUser());
			getMastHead().setServer(context.getServer());
			getMastHead().setVersion(context.getVersion());
			np.populate();
			return;
		}

		final DialogBox dialogBox = new DialogBox();
		dialogBox.setText("Connect to SQDR Control Center");
		// Dialog animation is turned off when the GWT version string starts with "2.4.".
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
				Window.open(GWT.getHostPageBaseURL()+"info/index.html#Connecting_to_SQDR_Manager.htm", "sqdrhelp", "");
			}
		});

		loginButton = new Button("Login");
		// The button stays disabled until LoginKeyUpHandler sees non-blank text in both fields.
		loginButton.setEnabled(false);
		loginButton.getElement().setId("loginButton");

		final Label textToServerLabel = new Label();
		final HTML serverResponseLabel = new HTML();

		VerticalPanel dialogVPanel = new VerticalPanel();
		dialogVPanel.addStyleName("dialogVPanel");
		Grid grid = new Grid(3,2);
		dialogVPanel.add(grid);
		grid.setWidget(0, 0, new Label("Userid:"));
		grid.setWidget(0, 1, utb);
		grid.setWidget(1, 0, new Label("Password:"));
		grid.setWidget(1, 1, ptb);
		HorizontalPanel bp = new HorizontalPanel();
		bp.setSpacing(25);
		bp.add(helpButton);
		bp.add(loginButton);
		dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		dialogVPanel.add(bp);
		dialogBox.setWidget(dialogVPanel);

		// Log in and close the DialogBox on success
		loginButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// The button and both fields are disabled while the request is in flight, so a
				// second submission cannot be made.
				loginButton.setEnabled(false);
				utb.setEnabled(false);
				ptb.setEnabled(false);
				managementService.login(utb.getText(), ptb.getText(), new AsyncCallback<SessionContext>() {
					// Both fields are cleared and re-enabled. The login button stays disabled
					// until the next key release recomputes its state.
					public void onFailure(Throwable caught) {
						Window.alert("Login request failed. \n"+caught.getMessage());
						utb.setText("");
						ptb.setText("");
						utb.setEnabled(true);
						ptb.setEnabled(true);
					}

					@Override
					public void onSuccess(SessionContext result) {
						SQDRManager.this.context = result;
						// The session id comes from the returned context, not from the cookie.
						SQDRManager.this.sessionId = context.getSessionId();

						// 1000 * 60 * 60 * 24 = 86,400,000 ms per day, and 14 days gives
						// 1,209,600,000 ms. This still fits in an int before it is widened to
						// long.
						long DURATION = 1000 * 60 * 60 * 24 * 14; //duration remembering login. 2 weeks
						Date expires = new Date(System.currentTimeMillis() + DURATION);
						// The cookie is read back under the same name "sid" in onModuleLoad().
						setSessionCookie(sessionId, expires);

						getMastHead().setUser(context.getUser());
						getMastHead().setServer(context.getServer());
						getMastHead().setVersion(context.getVersion());
						np.populate();
						// The dialog closes only on success; after a failure it stays open for
						// another attempt.
						dialogBox.hide();
					}
				});
			}
		});

		// Show the popup dialog box
		dialogBox.center();
		utb.setFocus(true);

	}

	/**
	 * Asks the server whether the cookie's session is still valid, then continues loading either
	 * way.
	 */
	private void checkSessionId() {
		managementService.validateSession(sessionId, new AsyncCallback<SessionContext>() {
			public void onFailure(Throwable caught) {
				// Clearing the id makes continueModuleLoad show the login dialog instead of
				// filling the console.
				sessionId = null;
				continueModuleLoad();
			}

			public void onSuccess(SessionContext result) {
				SQDRManager.this.context = result;
				long DURATION = 1000 * 60 * 60 * 24 * 14; //duration remembering login. 2 weeks
				Date expires = new Date(System.currentTimeMillis() + DURATION);
				// Each successful validation pushes the cookie's expiry another 14 days ahead.
				setSessionCookie(sessionId, expires);
				continueModuleLoad();
			}
		});
	}

	/**
	 * @return the mh
	 */
	public MastHead getMastHead() {
		return mh;
	}

	/**
	 * @return the np
	 */
	public NavigationPanel getNavigationPanel() {
		return np;
	}

	/**
	 * @return the footer
	 */
	public LayoutPanel getFooter() {
		return footer;
	}

	/**
	 * @return the mainPanel
	 */
	public StackLayoutPanel getMainPanel() {
		return main;
	}

	/**
	 * Enables the login button once userid and password are entered, and logs in on Enter.
	 */
	private class LoginKeyUpHandler implements KeyUpHandler {
		/**
		 * The button is enabled only while both fields hold non-blank text. Enter submits only
		 * once the button is enabled.
		 */
		public void onKeyUp(KeyUpEvent event) {
			// This is recomputed on every key release in either field, so emptying a field
			// disables the button again.
			loginButton.setEnabled(utb.getText().trim().length() != 0 &&
					ptb.getText().trim().length() != 0);
			if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
				if (loginButton.isEnabled()) {
					loginButton.click();
				}
			}
		}
	}

	/**
	 * Writes the session cookie "sid" with path "/" and no domain, secure when the page came over
	 * https.
	 */
	static void setSessionCookie(String sessionId, Date expires) {
		Cookies.setCookie("sid", sessionId, expires, null, "/", "https:".equals(Window.Location.getProtocol()));
	}

	/**
	 * @return the message bundle
	 */
	public static ManagerMessages getMessages() {
		return mgMessages;
	}

	/**
	 * @return the common static images
	 */
	public static Images getImages()
	{
		return mgImages;
	}

	/**
	 * @return the manager
	 */
	public static SQDRManager getManager() {
		return manager;
	}

	/**
	 *
	 * @return true if it is OK to loose focus.
	 */
	public boolean allowLossOfFocus() {

		// Returns true when the stack has fewer than four widgets or its fourth widget reports no
		// unsaved changes. Otherwise it alerts the user and returns false, using the same check as
		// the stack selection handler.
		if (main.getWidgetCount() > 3) {
			ConfigurationPanel cfg = (ConfigurationPanel)main.getWidget(3);
			if (cfg.hasUnsavedChanges()) {
				Window.alert("Please Save or Undo pending configuration changes.");
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the current context
	 */
	public SessionContext getContext() {
		return this.context;
	}
}
