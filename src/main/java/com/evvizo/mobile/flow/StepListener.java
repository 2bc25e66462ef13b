package com.evvizo.mobile.flow;

/**
 * A listener to allow a class that renders steps to relay conditions for when to continue the Flow / render the next
 * page.
 */
public interface StepListener {
    /**
     * Sets the step to complete so we can load the next step.
     */
    void onStepFinished();

    /**
     * Signals that the last step was loaded.
     */
    void onStepLoaded();
}
