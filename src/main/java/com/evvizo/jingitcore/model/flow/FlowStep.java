/*
 * Gson-mapped step of a server-driven flow: a step type saying whether to fetch a form or finish
 * the flow, a context carrying the form URL, and where to go next.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FlowStep implements Serializable
{
    public enum FlowStepType {
        @SerializedName("GET_FORM")
        GET_FORM,
        @SerializedName("COMPLETE_FLOW")
        COMPLETE_FLOW
    }

    @SerializedName("stepType")
    private FlowStepType stepType;

    @SerializedName("context")
    private FlowStepContext context;

    @SerializedName("next")
    private NextFlowStep nextStep;

    public final FlowStepType getStepType()
    {
        return stepType;
    }

    public final FlowStepContext getContext()
    {
        return context;
    }

    public final NextFlowStep getNextStep()
    {
        return nextStep;
    }
}
