package com.melletra.sqdr.mgr.client;

/**
 * Interface implemented by subpanels to allow refresh.
 * The "force" flag indicates that the user has selected this one or is refreshing unsolicited.
 *
 */
public interface StackPanelSubPanel {
	/**
	 * force is true when the user selected the panel or asked for a refresh.
	 */
	public void refresh(boolean force);
}
