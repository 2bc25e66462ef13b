/*
 * Gson-mapped description of where an engagement step leads: a step type, a URI, the HTTP method
 * to use, and a list of parameter strings.
 */
package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NextStep implements Serializable {

    @SerializedName("stepType")
    public String type;

    @SerializedName("uri")
    public String uri;

    @SerializedName("httpMethod")
    public String httpMethod;

    @SerializedName("params")
    public List<String> params;

}
