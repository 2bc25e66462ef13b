package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a brief summary of the engagement that was completed by the user.
 * Current fields:
 *  - payment confirmation
 *
 *  This model should be unmarshalled from a Gson-parsed JSON.
 *
 * Depends on these classes:
 *  - {@link com.evvizo.jingitcore.model.engagement.PaymentConfirmation PaymentConfirmation}
 *  - {@link EvvizoStep EvvizoStep}
 */
public class CompletionStep extends EvvizoStep {

    @SerializedName("paymentConfirmation")
    public PaymentConfirmation paymentConfirmation;

    /**
     * Only Gson creates instances, through this private constructor; paymentConfirmation stays
     * null when the JSON has no such key.
     */
    private CompletionStep() {
    }
}
