/*
 * One balance entry: an amount that may be null and a timestamp string that stays "Unknown" unless
 * a value is read for it.
 */
package com.evvizo.jingitcore.model.wallet;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.model.Money;

import java.io.Serializable;

public class WalletItemBalanceEntry implements Serializable {
    @SerializedName("lastBalanceUpdateTimestamp")
    public String lastBalanceUpdateTime = "Unknown";

    @SerializedName("amount")
    public Money amount;
}
