/*
 * Gson-mapped context of a flow step, carrying the URL from which to load its form.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FlowStepContext implements Serializable
{
    @SerializedName("formUrl") private String formUrl;

    public final String getFormUrl()
    {
        return formUrl;
    }
}
