/*
 * Builds the page header: a logo that opens the vendor home page, a status row of user, server and
 * version labels, and links for logging off and for help. The status row starts hidden and is
 * shown only by setVersion. Logging off goes through the SQDRManager passed to the constructor,
 * and through static SQDRManager helpers, to drop the session and clear the whole UI.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.Date;

public class MastHead extends VerticalPanel {
	
	protected Label userLabel;
	protected Label serverLabel;
	protected Label versionLabel;
	private SQDRManager manager;
	private HorizontalPanel statusPanel;
	
	public MastHead(SQDRManager sqdrManager){
		this.setStyleName("masthead");
		this.setWidth("100%");
		HorizontalPanel hp = new HorizontalPanel();
		Image image = new Image();
		image.setUrl("logo.gif");
		image.addClickHandler(new ClickHandler() { 
		      public void onClick(ClickEvent event) { 
		    	  Window.open("http://www.vendor.example", "VendorHome", "");
		      } 
		}); 		
		hp.add(image);
		image.setSize("180px", "40px");
		
		manager = sqdrManager;
		statusPanel = new HorizontalPanel();
		statusPanel.setSpacing(10);
		HorizontalPanel statusSubPanel = new HorizontalPanel();
		statusSubPanel.setSpacing(5);
		statusSubPanel.add(new Label("User:  "));
		userLabel = new Label();
		statusSubPanel.add(userLabel);
		statusPanel.add(statusSubPanel);
		statusSubPanel = new HorizontalPanel();
		statusSubPanel.setSpacing(5);
		statusSubPanel.add(new Label("Server:  "));
		serverLabel = new Label();
		statusSubPanel.add(serverLabel);
		statusPanel.add(statusSubPanel);
		statusSubPanel = new HorizontalPanel();
		statusSubPanel.setSpacing(5);
		statusSubPanel.add(new Label("Version:  "));
		versionLabel = new Label();
		statusSubPanel.add(versionLabel);
		statusPanel.add(statusSubPanel);
		// The row stays hidden until setVersion runs, so empty labels never show before the
		// details are set.
		statusPanel.setVisible(false);
		hp.add(statusPanel);

		HorizontalPanel hyperLinkPanel = new HorizontalPanel();
		hyperLinkPanel.setSpacing(8);
		Anchor logoff = new Anchor(SQDRManager.getMessages().logoffLinkText());
		logoff.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				manager.setSessionId(null); // null out session id
				// The product is computed in int arithmetic: 1,209,600,000 ms is below
				// Integer.MAX_VALUE of 2,147,483,647, so it fits before being widened to long.
				final long DURATION = 1000 * 60 * 60 * 24 * 14; // cookie lifetime: 2 weeks
				Date expires = new Date(System.currentTimeMillis() + DURATION);
				// Overwrites the session cookie with a fixed value in place of the old session id,
				// with an expiry 14 days out.
				SQDRManager.setSessionCookie("00000000-8888-FFFF-8BAD-CAFEF00D1111", expires);
				RootLayoutPanel.get().clear(); // clear the UI
			}
			
		});
		hyperLinkPanel.add(logoff);
		// Building the URL from the host page base URL makes it resolve next to the deployed app,
		// and the named target reuses one help window across clicks.
		HTML link = new HTML("<a href=\"" +GWT.getHostPageBaseURL()+ "info/index.html\" target=\"sqdrhelp\">" + SQDRManager.getMessages().helpLinkText() + "</a>");
        hyperLinkPanel.add(link);
    	hp.add(hyperLinkPanel);
    	this.add(hp);
    	hp.setSize("100%", "42px");
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		userLabel.setText(user);
	}

	/**
	 * @param server the server to set
	 */
	public void setServer(String server) {
		serverLabel.setText(server);
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		versionLabel.setText(version);
		// Visibility is tied to this setter, so calling setUser or setServer alone leaves the
		// whole row hidden.
		statusPanel.setVisible(true);
	}


}
