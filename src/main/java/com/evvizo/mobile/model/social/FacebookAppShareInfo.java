/*
 * Gson target for Facebook share data: the wall-post request template string plus an EventActions
 * holder read from "eventAction".
 */
package com.evvizo.mobile.model.social;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FacebookAppShareInfo extends BaseShare implements Serializable {
    @SerializedName("wallPostRequestTemplate")
    public String wallPostRequestTemplate;

    @SerializedName("eventAction")
    public EventActions eventAction;
}
