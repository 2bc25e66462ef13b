package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.model.Money;

import java.io.Serializable;
import java.util.List;

/**
 * POJO representation of payment confirmation state after a successful submission
 */
public class PaymentConfirmation implements Serializable {

    /**
     * Each entry pairs one payout with the balance after that transfer, so both getters take the
     * same index.
     */
    @SerializedName("payouts")
    private List<PayoutAndBalance> payouts = null;

    /**
     * POJO representing the payout and resulting account balance after a successful submission
     */
    private class PayoutAndBalance implements Serializable {

        @SerializedName("payout")
        private Money payout;

        @SerializedName("postTransferBalance")
        private Money postTransferBalance;
    }

    /**
     * The index must lie between 0 and getPayoutCount() - 1, otherwise List.get throws
     * IndexOutOfBoundsException.
     */
    public final Money getPayoutAtIndex(int index) {
        return payouts.get(index).payout;
    }

    public final Money getPostTransferBalanceAtIndex(int index) {
        return payouts.get(index).postTransferBalance;
    }

    public final int getPayoutCount() {
        return payouts.size();
    }
}
