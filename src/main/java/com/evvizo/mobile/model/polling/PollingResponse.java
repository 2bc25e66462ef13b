/*
 * Gson fills status from the JSON "status" string; SUCCESS ends polling, while CONTINUE_POLLING
 * tells the caller to poll again.
 */
package com.evvizo.mobile.model.polling;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PollingResponse implements Serializable {

    @SerializedName("status")
    private PollingStatus status;

    public final PollingStatus getStatus() {
        return status;
    }

    public enum PollingStatus {
        @SerializedName("SUCCESS")
        SUCCESS,
        @SerializedName("CONTINUE_POLLING")
        CONTINUE_POLLING
    }
}
