/*
 * Gson-mapped base step holding a state string, a resume position that starts at zero, the next
 * step, and its event actions.
 */
package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EvvizoStep implements Serializable {

    protected EvvizoStep() {
        resumePosition = 0;
    }

    @SerializedName("state")
    public String state;

    public int resumePosition;

    @SerializedName("nextStep")
    public NextStep nextStep;

    @SerializedName("eventActions")
    private List<EventAction> eventActions;

    /**
     * When the key was absent a new empty list comes back on each call, so items added to it are
     * not kept.
     */
    public final List<EventAction> getEventActions() {
        if (eventActions != null) {
            return eventActions;
        }

        // always return a non-null list
        return new ArrayList<>();
    }

}
