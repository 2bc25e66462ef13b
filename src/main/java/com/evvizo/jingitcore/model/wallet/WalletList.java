/*
 * Top-level result of a wallet download: the wallets and capability group metadata read from JSON,
 * with lookups by id. postProcess stamps the list with a new random download id and hands the list
 * to each wallet. matchesDownloadId compares those stamps between two lists. Each method copes
 * with a null wallets list.
 */
package com.evvizo.jingitcore.model.wallet;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class WalletList implements Serializable {

    @SerializedName("wallets")
    private List<Wallet> wallets;

    @SerializedName("capabilityGroups")
    private List<WalletCapabilityGroupMetadata> capabilityGroupMetadata;

    private UUID downloadUID;

    public final List<Wallet> getWallets() {
        List<Wallet> returnedWallets;
        // A null wallets list yields a new, empty and modifiable list; otherwise callers get a
        // read-only view.
        if (wallets == null) {
            returnedWallets = new LinkedList<>();
        } else {
            returnedWallets = Collections.unmodifiableList(wallets);
        }
        return returnedWallets;
    }

    public final Wallet getWallet(String id) {
        if (wallets != null) {
            for (Wallet wallet : wallets) {
                // Ids compare case-insensitively and the first match wins; a null id matches
                // nothing.
                if (wallet.getId().equalsIgnoreCase(id)) {
                    return wallet;
                }
            }
        }
        return null;
    }

    public final WalletItem getWalletItem(String id) {

        if (wallets != null) {
            for (Wallet wallet : wallets) {
                // Walks every wallet's items in order and returns the first item whose id matches
                // case-insensitively.
                for (WalletItem walletItem : wallet.getItems()) {
                    if (walletItem.getId().equalsIgnoreCase(id)) {
                        return walletItem;
                    }
                }
            }
        }
        return null;
    }

    public final List<WalletCapabilityGroupMetadata> getWalletCapabilityGroupMetadata() {
        return capabilityGroupMetadata;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("WalletList: ");
        if (wallets == null) {
            return stringBuilder.toString();
        }

        for (Wallet wallet : wallets) {
            stringBuilder.append(wallet.toString());
            stringBuilder.append(", ");
        }

        return stringBuilder.toString();
    }

    public final boolean matchesDownloadId(WalletList otherWalletList) {
        // Two lists that were never post-processed both hold null, so they match.
        return Objects.equals(otherWalletList.downloadUID, downloadUID);
    }

    public final void postProcess() {
        // The id is drawn before the null check, so even a download with no wallets gets a fresh
        // stamp. Calling this again makes earlier matches fail.
        downloadUID = UUID.randomUUID();

        if (wallets == null) {
            return;
        }

        for (Wallet wallet : wallets) {
            wallet.postProcess(this);
        }
    }

    public final boolean noWalletsReturned() {
        // True only when wallets is null; an empty list counts as returned.
        return wallets == null;
    }
}
