package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a list of Evvizo Offers currently available to this user.
 *
 * - This class is a model.
 *
 * Depends on the EvvizoOfferListEntry class.
 */
public class EvvizoOfferList implements Serializable {
    @SerializedName("offers")
    private ArrayList<EvvizoOfferListEntry> offers;

    @SerializedName("receiptSubmittalUrl")
    private String receiptSubmittalUrl;

    @SerializedName("offerRedemptionUrl")
    private String offerRedemptionUrl;

    /**
     * Returns the internal list itself, or null when the JSON has no "offers".
     */
    public final List<EvvizoOfferListEntry> getOfferEntries(){
        return offers;
    }

    public final String getReceiptSubmittalUrl(){
        return receiptSubmittalUrl;
    }

    public final String getOfferRedemptionUrl(){
        return offerRedemptionUrl;
    }
}
