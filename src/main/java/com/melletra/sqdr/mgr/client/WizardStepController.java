/*
 * Lets a step allow or block moving on to the next step or finishing.
 */
package com.melletra.sqdr.mgr.client;

public interface WizardStepController {
	
	public void allowNext(boolean allow);
	
	public void allowFinish(boolean allow);
}
