/*
 * Carries the JSON "type" string that Gson fills for every share-info subclass.
 */
package com.evvizo.mobile.model.social;

import com.google.gson.annotations.SerializedName;

public class BaseShare {
    @SerializedName("type")
    public String type;
}
