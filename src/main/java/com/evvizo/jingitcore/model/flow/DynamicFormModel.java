/*
 * Gson-mapped form definition: display options, initial data values keyed by field, and the
 * schema, plus the submit action resolved from the options.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class DynamicFormModel implements Serializable {

    @SerializedName("options")
    private JSONModelOptions mOptions;

    @SerializedName("data")
    private Map<String, Object> initialDataMap;

    @SerializedName("schema")
    private DynamicFormSchemaModel mSchema;


    @SerializedName("submissionUrl")
    @Deprecated
    private String submissionUrl;

    public final DynamicFormSchemaModel getSchema() {
        return mSchema;
    }

    public final JSONModelOptions getOptions() {
        return mOptions;
    }

    public final Map<String, Object> getInitialDataMap() {
        return initialDataMap;
    }

    /**
     * Prefers the "submission" action from the options; if none exists, builds a bare action
     * carrying only the deprecated submissionUrl, which then gets the defaults POST, empty
     * response and user-token auth.
     */
    public final DynamicFormAction getSubmitAction() {
        DynamicFormAction action = null;
        if (mOptions != null) {
            action = mOptions.getSubmitAction();
        }

        if (action == null) { // If not defined in the options then fall back to the submission URL
            action = new DynamicFormAction();
            action.setUrl(submissionUrl);
        }

        return action;
    }
}
