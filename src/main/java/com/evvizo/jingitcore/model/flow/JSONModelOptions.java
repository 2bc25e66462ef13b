/*
 * Gson-mapped display options for a dynamic form: the order of fields, per-field options keyed by
 * field id, an asset catalog reference, and named actions. The getters return null instead of
 * throwing when a map is absent.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.assets.AssetCatalogReference;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class JSONModelOptions implements Serializable {

    @SerializedName("fieldOrder")
    private List<String> fieldOrder;

    @SerializedName("fields")
    private Map<String, JSONModelOptionsField> fieldOptions;

    @SerializedName("assetCatalog")
    private AssetCatalogReference assetCatalog;

    @SerializedName("actions")
    private Map<String, DynamicFormAction> actions;

    public final JSONModelOptionsField getOptions(String fieldId) {
        return (fieldOptions != null) ? fieldOptions.get(fieldId) : null;
    }

    public final List<String> getFieldOrder() {
        return fieldOrder;
    }

    public final AssetCatalogReference getAssetCatalog() {
        return assetCatalog;
    }

    /**
     * Looks up the action stored under "submission"; DynamicFormModel falls back to its submission
     * URL when this yields null.
     */
    public final DynamicFormAction getSubmitAction() {
        return (actions != null) ? actions.get("submission") : null;
    }

    /**
     * Return the "polling" action
     */
    public final DynamicFormAction getPollingAction() {
        //TODO: Change from string to enum for the index
        return (actions != null) ? actions.get("polling") : null;
    }

}
