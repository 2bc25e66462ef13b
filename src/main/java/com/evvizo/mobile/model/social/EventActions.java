/*
 * Gson target for the nested "eventAction" object, which carries only a "uri" string.
 */
package com.evvizo.mobile.model.social;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventActions implements Serializable {
    private static final String LOGTAG = EventActions.class.getSimpleName();
    @SerializedName("uri")
    public String uri;
}
