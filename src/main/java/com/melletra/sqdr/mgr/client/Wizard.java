/*
 * Shows a multi-step dialog that displays one step widget at a time above a row of Previous, Next,
 * Finish and Cancel buttons. Every button click goes to onClick: Previous is handled there, while
 * Next, Finish and Cancel go to onNext, onFinish and cancel. The step only advances when
 * moveToNext runs, which increments currentStep and swaps in the widget from getStepWidget.
 * enableNext and enableFinish switch those buttons on as a step becomes complete.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public abstract class Wizard extends DialogBox implements ClickHandler {
	
	protected VerticalPanel vp;
	protected Button previousButton;
	protected Button nextButton;
	protected Button finishButton;
	protected Button cancelButton;
	protected int stepCount;
	/**
	 * Zero-based index of the shown step, from 0 to stepCount - 1; it starts at 0, the step shown
	 * by startWidget.
	 */
	protected int currentStep;

	public Wizard(int stepCount, final Widget startWidget, final String width) {
		VerticalPanel containingPanel = new VerticalPanel();
		this.stepCount = stepCount;
		
		vp = new VerticalPanel();
		vp.add(startWidget);
		
		containingPanel.setHeight("450px");
		containingPanel.setWidth(width);
		containingPanel.setSpacing(10);
		vp.setHeight("400px");
		containingPanel.add(vp);

		HorizontalPanel hp = new HorizontalPanel();
		hp.setStyleName("sq-wizard-lower");
		hp.setHeight("50px");
		hp.setSpacing(25);
		
		HorizontalPanel navigationPanel = new HorizontalPanel();
		previousButton = new Button("< Previous");
		nextButton = new Button("Next >");
		finishButton = new Button("Finish");
		cancelButton = new Button("Cancel");

		// Only Cancel is usable at first; Next and Finish wait for enableNext or enableFinish.
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		finishButton.setEnabled(false);

		// All four buttons share this one handler, so onClick tells them apart by the event
		// source.
		previousButton.addClickHandler(this);
		nextButton.addClickHandler(this);
		finishButton.addClickHandler(this);
		cancelButton.addClickHandler(this);

		navigationPanel.add(previousButton);
		navigationPanel.add(nextButton);
		
		// An empty label in a 120px cell acts as a spacer before the navigation buttons.
		hp.add(new Label(""));
		hp.setCellWidth(hp.getWidget(0), "120px");
		hp.add(navigationPanel);
		hp.add(finishButton);
		hp.add(cancelButton);
		containingPanel.add(hp);
		setWidget(containingPanel);
	}

	/**
	 * Previous falls through to redraw the step panel; the other buttons return early and leave
	 * any redrawing to the methods they call.
	 */
	public void onClick(ClickEvent event) {
		Widget sender = (Widget) event.getSource();
		 if (sender == previousButton) {
			currentStep --;
			// Going back always leaves a later step, so Next is shown and enabled again.
			nextButton.setVisible(true);
			nextButton.setEnabled(true);
			if (currentStep == 0) {
				previousButton.setEnabled(false);
			}
		} else if (sender == nextButton) {
			onNext();
			return;
		} else if (sender == cancelButton) {
			cancel();
			return;
		} else if (sender == finishButton) {
			onFinish();
			return;
		}
		vp.clear();
		vp.add(getStepWidget(currentStep));
	}

	protected void enableNext(boolean enable) {
		nextButton.setEnabled(enable);
	}

	protected void enableFinish(boolean enable) {
		finishButton.setEnabled(enable);
	}

	/**
	 * With stepCount 3, reaching step 1 enables Previous and reaching step 2, the last one,
	 * disables Next.
	 */
	protected void moveToNext() {
		currentStep++;
		if (currentStep == 1) {
			previousButton.setEnabled(true);
			previousButton.setVisible(true);
		}
		if (currentStep == stepCount - 1) {
			nextButton.setEnabled(false);
		}
		vp.clear();
		vp.add(getStepWidget(currentStep));
	}

	protected abstract void onNext();

	protected abstract void onFinish();
	
	/**
	 * Hides the dialog without calling onFinish; subclasses may override it.
	 */
	protected void cancel() {
		hide();
	}

	/**
	 * Return the widget representing the wizard step
	 * at stepNumber, zero based.
	 */
	protected abstract Widget getStepWidget(int stepNumber);

}
