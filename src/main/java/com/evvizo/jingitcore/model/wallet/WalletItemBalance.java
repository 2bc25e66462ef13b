/*
 * Holds the balance entries reported for a wallet item and reduces them to one total and one
 * latest update time. Both methods iterate balances directly, so the list must be non-null. An
 * empty list gives null from each.
 */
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
import java.util.TimeZone;

public class WalletItemBalance implements Serializable {
    private static final String LOGTAG = WalletItemBalance.class.getSimpleName();
    @SerializedName("balances")
    private List<WalletItemBalanceEntry> balances;

    /**
     * Sums every entry with a non-null amount and returns the total in the form of the first
     * non-null entry amount via mimic. For example, entries of 150 and 250 give 400. Returns null
     * when there are no entries with an amount.
     */
    public final Money getTotalBalance() {
        // Totals the entries' raw amounts in a long. Entries with a null amount add nothing and
        // cannot become the first amount.
        long totalAmount = 0;
        Money firstAmount = null;
        for (WalletItemBalanceEntry balanceEntry : balances) {
            if (balanceEntry.amount != null) {
                if (firstAmount == null) {
                    firstAmount = balanceEntry.amount;
                }
                totalAmount += balanceEntry.amount.getAmount();
            }
        }

        return firstAmount != null ? firstAmount.mimic(totalAmount) : null;
    }

    public final Date getLastBalanceUpdateTime() {
        Date lastBalanceUpdateTime = null;
        // Builds one formatter per call, fixed to UTC because the 'Z' in the pattern is literal
        // text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (WalletItemBalanceEntry balanceEntry : balances) {
            // Entries still holding the "Unknown" default from WalletItemBalanceEntry are skipped.
            // Entries that fail to parse are logged and skipped, so neither kind affects the
            // result.
            if (!"Unknown".equals(balanceEntry.lastBalanceUpdateTime)) {
                try {
                    Date balanceUpdateDate = sdf.parse(balanceEntry.lastBalanceUpdateTime);
                    // Keeps the latest time: entries stamped 10:00 and 12:00 on the same day yield
                    // 12:00. A tie keeps the entry found first, which is the same instant.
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
