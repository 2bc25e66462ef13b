/*
 * Holds the data needed to show one offer together with its payouts, where each payout amount is
 * paired with a MoneyAssetCatalog. The types only carry values that callers set and do no
 * computation of their own.
 */
package com.evvizo.mobile.util;

import com.evvizo.jingitcore.assets.MoneyAssetCatalog;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class with helper types for handling multi-payout data
 */
public final class MultiPayoutUtil {
    /**
     * A class that holds displayable data for a specific offer
     */
    public final static class DisplayData {
        private EvvizoOffer offer;
        private List<PayoutData> payouts;

        public EvvizoOffer getOffer() {
            return offer;
        }
        public void setOffer(EvvizoOffer offer) {
            this.offer = offer;
        }
        /**
         * The list is created on first access and has no setter, so callers add payouts to the
         * returned list. An offer with no payouts yields an empty list, never null.
         */
        public List<PayoutData> getPayouts() {
            if (payouts == null){
                payouts = new ArrayList<>();
            }
            return payouts;
        }
    }
    public final static class PayoutData{
        private Money payout;
        private MoneyAssetCatalog payoutAssetCatalog;

        public Money getPayout() {
            return payout;
        }
        public void setPayout(Money payout) {
            this.payout = payout;
        }
        public MoneyAssetCatalog getPayoutAssetCatalog() {
            return payoutAssetCatalog;
        }
        public void setPayoutAssetCatalog(MoneyAssetCatalog payoutAssetCatalog) {
            this.payoutAssetCatalog = payoutAssetCatalog;
        }
    }
}
