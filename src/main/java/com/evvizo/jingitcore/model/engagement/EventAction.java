/*
 * Gson-filled pair of an event type and a URI; with a private constructor and no setters,
 * deserialization is the only way to set them.
 */
package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventAction implements Serializable {

    @SerializedName("eventType")
    private String eventType;
    @SerializedName("uri")
    private String uri;


    private EventAction() { }

    public final String getEventType() {
        return eventType;
    }
    public final String getUri() {
        return uri;
    }

}
