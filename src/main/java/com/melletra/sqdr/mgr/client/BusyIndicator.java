/*
 * Wraps a single lazily created popup showing a busy image: busy() centres and shows it, and
 * done() hides it. Calls are not counted, so one done() hides it however many busy() calls
 * preceded it.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;

public class BusyIndicator extends PopupPanel {
	/**
	 * Created on first use, because the constructor needs the application's image bundle.
	 */
	private static BusyIndicator busy;
	
	private BusyIndicator() {
		add(new Image(SQDRManager.getImages().busy()));
	}

	private static BusyIndicator getIndicator() {
		if (busy == null) {
			busy = new BusyIndicator();
		}
		return busy;
	}
	
	public static void done() {
		getIndicator().hide();
	}
	
	public static void busy() {
		getIndicator().center();
	}
}
