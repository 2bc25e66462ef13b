package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class represents a link to an encore engagement for your current engagement.
 *
 * Depends on the Inner class, which is also a model.
 */
public class EncoreUrl implements Serializable {
    @SerializedName("encoreUrl")
    private Inner encoreUrl = null;

    private EncoreUrl(){}

    private final class Inner implements Serializable {

        @SerializedName("type")
        private String type;
        @SerializedName("uri")
        private String uri; }

    public final String getUri() {
        return encoreUrl != null ? encoreUrl.uri : null;
    }

    /**
     * True when the nested object is missing or its uri is null or empty. The three type checks
     * below all return false in that case.
     */
    public final boolean hasNoEncore() {
        return encoreUrl == null || encoreUrl.uri == null || encoreUrl.uri.isEmpty();
    }

    public final boolean isEngagement() {
        // Type matching ignores case, so "standard" also counts; a null type just yields false.
        return !hasNoEncore() && "STANDARD".equalsIgnoreCase(encoreUrl.type);
    }

    public final boolean isOffer() {
        return !hasNoEncore() && "OFFER".equalsIgnoreCase(encoreUrl.type);
    }

    public final boolean isCheckin() {
        return !hasNoEncore() && "CHECKIN".equalsIgnoreCase(encoreUrl.type);
    }
}
