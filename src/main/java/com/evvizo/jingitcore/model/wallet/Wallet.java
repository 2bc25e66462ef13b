/*
 * Models one wallet of JSON-mapped items plus runtime state: a balances holder supplied through
 * setWalletBalances, and a per-download UUID and primary flag set by postProcess. postProcess must
 * run once the whole WalletList is built, since it compares this wallet against the list's first
 * wallet and passes the list down to each item. The balance queries read the attached
 * WalletBalances, so setWalletBalances must come before getBalance, getVisibleBalance, hasBalance
 * or waitForBalances.
 */
package com.evvizo.jingitcore.model.wallet;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.assets.AssetCatalogReference;
import com.evvizo.jingitcore.model.SimpleMoney;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Wallet implements Serializable {

  @SerializedName("walletId")
  private String walletId;

  @SerializedName("items")
  private List<WalletItem> items;

  @SerializedName("assetCatalog")
  private AssetCatalogReference assetCatalogReference;

  @SerializedName("reportingName")
  private String reportingName;

  private WalletBalances walletBalances;
  private UUID downloadUID;
  private boolean isPrimaryWallet;

  /**
   * Starts with an empty item list so the loops below work when the JSON has no items key.
   */
  public Wallet() {
    this.items = new ArrayList<WalletItem>();
  }

  public final String getId() {
    return walletId;
  }

  /**
   * Read-only view, so callers cannot add or remove items.
   */
  public final List<WalletItem> getItems() {
    return Collections.unmodifiableList(this.items);
  }

  public final boolean hasItemsWithVisibilityCapability() {
    for (final WalletItem i : this.items) {
      if (i.getToggleVisibilityCapability() != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("{walletId: ");
    builder.append(this.walletId);
    builder.append(", reportingName: ");
    builder.append(this.reportingName);
    builder.append("assetCatalogReference: ");
    builder.append(this.assetCatalogReference.toString());
    builder.append(", items: [");
    for (final WalletItem i : this.items) {
      builder.append(i.toString());
      builder.append(", ");
    }
    builder.append("]}");
    return builder.toString();
  }

  public final AssetCatalogReference getAssetCatalogReference() {
    return assetCatalogReference;
  }

  /**
   * One LOCKED item locks the whole wallet, and an empty wallet is not locked.
   */
  public final boolean isLocked() {
    for (final WalletItem i : this.items) {
      if (i.getBalanceCapabilityStatus() == WalletItem.BalanceCapabilityStatus.LOCKED) {
        return true;
      }
    }
    return false;
  }

  public final boolean shouldShowBalanceDisplay() {
    for (final WalletItem i : this.items) {
      if (i.getBalanceCapabilityStatus() != WalletItem.BalanceCapabilityStatus.NOT_AVAILABLE) {
        return true;
      }
    }
    return false;
  }

  public final boolean isPrimaryWallet() {
    return this.isPrimaryWallet;
  }

  /**
   * This compares UUID values, so a serialized copy still matches. Each postProcess call assigns a
   * new one.
   */
  public final boolean matchesDownloadId(final Wallet download) {
    return Objects.equals(download.downloadUID, this.downloadUID);
  }

  public final void postProcess(final WalletList walletList) {
    this.downloadUID = UUID.randomUUID();
    // This is an identity comparison: the wallet is primary only if it is the very object at index
    // 0, and get(0) needs at least one wallet in the list.
    this.isPrimaryWallet = walletList.getWallets().get(0) == this;

    for (final WalletItem i : this.items) {
      i.postProcess(walletList, this);
    }
  }

  /**
   * Sums the totals of items that already have a balance entry and skips items without one, but an
   * entry whose total is null makes the whole result null. Example: entries of 300 and 200 plus
   * one item with no entry give 500.
   */
  public final SimpleMoney getBalance() {
    final WalletBalances balances = this.walletBalances;
    long sumOfBalances = 0;
    for (final WalletItem i : this.getItems()) {
      if (!balances.hasBalance(i)) {
        continue;
      }
      if (balances.getBalance(i) == null) {
        return null;
      }
      sumOfBalances += balances.getBalance(i).getAmount();
    }
    return new SimpleMoney(sumOfBalances);
  }

  /**
   * True when every item either has a balance entry or is NOT_AVAILABLE, so items that can never
   * report are not waited on; an empty wallet gives true.
   */
  public final boolean hasBalance() {
    final WalletBalances balances = this.walletBalances;
    for (final WalletItem walletItem : this.getItems()) {
      if (!balances.hasBalance(walletItem)
          && walletItem.getBalanceCapabilityStatus() != WalletItem.BalanceCapabilityStatus.NOT_AVAILABLE) {
        return false;
      }
    }
    return true;
  }

  public final void waitForBalances() throws InterruptedException {
    this.walletBalances.waitForBalances();
  }

  /**
   * Unlike getBalance, hidden and NOT_AVAILABLE items are skipped, while a visible item with no
   * entry yet makes the result null because getBalance returns null for a missing entry.
   */
  public final SimpleMoney getVisibleBalance() {
    final WalletBalances balances = this.walletBalances;
    long sumOfBalances = 0;
    for (final WalletItem i : this.getItems()) {
      if (!i.isVisible()) {
        continue;
      }
      if (i.getBalanceCapabilityStatus() == WalletItem.BalanceCapabilityStatus.NOT_AVAILABLE) {
        continue;
      }
      if (balances.getBalance(i) == null) {
        return null;
      }
      sumOfBalances += balances.getBalance(i).getAmount();
    }
    return new SimpleMoney(sumOfBalances);
  }

  public final void setWalletBalances(final WalletBalances balances) {
    this.walletBalances = balances;
  }
}
