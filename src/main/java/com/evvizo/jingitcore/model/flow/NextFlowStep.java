/*
 * Gson-mapped pointer to the next flow step, holding only its URL.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NextFlowStep implements Serializable
{
    @SerializedName("url") private String url;

    public final String getUrl()
    {
        return url;
    }
}
