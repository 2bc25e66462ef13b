/*
 * Gson-mapped options for one form field: input type, checksum algorithm, masking, width
 * percentage, a verifyField name, copy-paste permission, alignment, options under the "voltage"
 * key, and an action with its context. Each enum constant maps one JSON string to a Java constant.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JSONModelOptionsField implements Serializable {

    public enum InputType {
        @SerializedName("number")
        NUMBER,
        @SerializedName("text")
        TEXT,
        @SerializedName("select")
        SELECT,
        @SerializedName("button")
        BUTTON,
        @SerializedName("staticText")
        STATIC_TEXT,
        @SerializedName("image")
        IMAGE,
        @SerializedName("date")
        DATE
    }

    public enum ChecksumAlgorithm {
        @SerializedName("routingTransitNumber")
        ROUTING_TRANSIT_NUMBER
    }

    public enum Alignment {
        @SerializedName("left")
        LEFT,
        @SerializedName("right")
        RIGHT,
        @SerializedName("center")
        CENTER
    }

    /**
     * Both values are read from "actionType", and getActionContext supplies the URL paired with
     * the action.
     */
    public enum Action {
        @SerializedName("showWebView")
        WEBVIEW,
        @SerializedName("startFlow")
        START_FLOW,
    }

    public class VoltageOptions implements Serializable {
        @SerializedName("getKeyUrl")
        private String getKeyUrl;

        public final String getGetKeyUrl() {
            return getKeyUrl;
        }
    }

    public class ActionContext implements Serializable {
        @SerializedName("url")
        private String url;

        public final String getUrl() {
            return this.url;
        }
    }

    @SerializedName("inputType")
    private InputType inputType;

    /**
     * Stays null unless the field names one; ROUTING_TRANSIT_NUMBER is the only algorithm the JSON
     * can select.
     */
    @SerializedName("checksum")
    private ChecksumAlgorithm checksum;

    @SerializedName("masked")
    private boolean masked;

    /**
     * Reads as 0 when absent, because Gson keeps the primitive default.
     */
    @SerializedName("percentWidth")
    private float percentWidth;

    @SerializedName("verifyField")
    private String verifyField;

    /**
     * The initializers make copy-paste allowed and alignment LEFT when those keys are absent; they
     * hold because Gson builds this class through its no-argument constructor.
     */
    @SerializedName("allowCopyPaste")
    private boolean copyPasteAllowed = true;

    @SerializedName("alignment")
    private Alignment alignment = Alignment.LEFT;

    @SerializedName("voltage")
    private VoltageOptions voltageOptions;

    @SerializedName("actionContext")
    private ActionContext actionContext;

    @SerializedName("actionType")
    private Action action;

    public final InputType getInputType() {
        return inputType;
    }

    public final ChecksumAlgorithm getChecksum() {
        return checksum;
    }

    public final boolean isMasked() {
        return masked;
    }

    public final boolean isCopyPasteAllowed() {
        return copyPasteAllowed;
    }

    public final float getPercentWidth() {
        return percentWidth;
    }

    public final Alignment getAlignment() {
        return alignment;
    }

    public final String getVerifyField() {
        return verifyField;
    }

    public final VoltageOptions getVoltageOptions() {
        return voltageOptions;
    }

    public final Action getAction() {
        return this.action;
    }

    public final ActionContext getActionContext() {
        return this.actionContext;
    }
}
