/*
 * Gson target for Twitter share data: a url string plus an EventActions holder read from
 * "eventAction".
 */
package com.evvizo.mobile.model.social;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TwitterAppShareInfo extends BaseShare implements Serializable {
    @SerializedName("url")
    public String url;

    @SerializedName("eventAction")
    public EventActions eventAction;
}
