package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class represents an Offer Entry in a particular offer list.
 *
 * This class:
 * - is a model
 * - has no deps
 */
public class EvvizoOfferListEntry implements Serializable {

    @SerializedName("offerDetailUrl")
    private String offerDetailUrl;

    /**
     * Null when the entry's JSON has no "offerDetailUrl".
     */
    public final String getOfferDetailUrl(){
        return offerDetailUrl;
    }
}
