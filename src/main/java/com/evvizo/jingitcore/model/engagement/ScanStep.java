package com.evvizo.jingitcore.model.engagement;

// TODO: Move out to another model package
public class ScanStep extends QuestionStep {

    /**
     * No other class can call new; the fields are those of QuestionStep.
     */
    private ScanStep() {
        super();
    }

}
