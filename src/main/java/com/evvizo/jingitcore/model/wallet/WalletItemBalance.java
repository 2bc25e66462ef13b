package com.evvizo.jingitcore.model.wallet;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.Money;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WalletItemBalance implements Serializable {
    private static final String LOGTAG = WalletItemBalance.class.getSimpleName();
    @SerializedName("balances")
    private List<WalletItemBalanceEntry> balances;

    /**
     * Sums every entry with a non-null amount and returns the total in the form of the first
     * entry's amount via mimic. For example, entries of 150 and 250 give 400. Returns null when
     * there are no entries.
     */
    public final Money getTotalBalance() {
        long totalAmount = 0;
        for (WalletItemBalanceEntry balanceEntry : balances) {
            if (balanceEntry.amount != null) {
                totalAmount += balanceEntry.amount.getAmount();
            }
        }

        return balances.size() > 0 ? balances.get(0).amount.mimic(totalAmount) : null;
    }

    /**
     * Returns the latest timestamp that parses. Entries still marked "Unknown" and entries that
     * fail to parse are skipped, and the result is null if none remain.
     */
    public final Date getLastBalanceUpdateTime() {
        Date lastBalanceUpdateTime = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        for (WalletItemBalanceEntry balanceEntry : balances) {
            if (!"Unknown".equals(balanceEntry.lastBalanceUpdateTime)) {
                try {
                    Date balanceUpdateDate = sdf.parse(balanceEntry.lastBalanceUpdateTime);
                    if (lastBalanceUpdateTime == null || lastBalanceUpdateTime.before(balanceUpdateDate)) {
                        lastBalanceUpdateTime = balanceUpdateDate;
                    }
                } catch (ParseException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Date could not be parsed.", e);
                }
            }
        }
        return lastBalanceUpdateTime;
    }
}
