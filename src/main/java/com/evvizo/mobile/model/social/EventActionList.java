/*
 * Accumulates EventAction entries across append calls so that one can later be looked up by its
 * event type string.
 */
package com.evvizo.mobile.model.social;

import com.evvizo.jingitcore.model.engagement.EventAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventActionList implements Serializable {

    List<EventAction> actions = new ArrayList<>();

    public final void append(List<EventAction> stepActions) {
        actions.addAll(stepActions);
    }

    /**
     * Scans in insertion order and returns the first match, so with duplicates the earliest
     * appended wins; returns null when nothing matches.
     */
    public final EventAction find(String eventType) {
        for (EventAction action : actions) {
            if (action.getEventType().equals(eventType)) {
                return action;
            }
        }
        return null;
    }

}
