/*
 * Panel that, once built, schedules a repeating 15-second timer which calls refresh while the
 * panel is attached; refresh clears the menu handlers only when asked to and uses firstTime so
 * that its first call returns early.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class GlobalSummary extends FlowPanel implements StackPanelSubPanel {

	private SQDRManager manager;
	private boolean  firstTime = true;
	
	public GlobalSummary(SQDRManager mgr){
		
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setHeight("100%");
		
		this.manager = mgr;
		
		
		final FlowPanel ourWidget = this;
		new Timer(){

			@Override
			public void run() {
				
				// The attach check runs on every tick, so if the panel is not yet attached 15
				// seconds after construction, or is later removed, the timer cancels itself and
				// never restarts.
				if (!ourWidget.isAttached()) {
					
					this.cancel();
					
				} else {
					
					refresh(false);
				}
			}
			
		}.scheduleRepeating(15000);
	}
	
	@Override
	public void refresh(boolean registerActions) {
		
		if (registerActions) {
		
			manager.getMenubar().clearMenuHandlers(false, true);
		}
		
		if (firstTime) {
			
			firstTime = false;
			return;
		} 
	}

}
