/*
 * Gson target for email share data: body and subject text, plus an EventActions holder read from
 * "eventAction".
 */
package com.evvizo.mobile.model.social;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmailAppShareInfo extends BaseShare implements Serializable {
    @SerializedName("body")
    public String body;

    @SerializedName("subject")
    public String subject;

    @SerializedName("eventAction")
    public EventActions eventAction;
}
