/*
 * Describes one action a wallet item offers, such as a transfer, balance fetch or visibility
 * toggle, as mapped from JSON, with transfer limits given as fixed amounts and inclusive ranges.
 * After the wallet list is built, WalletCapabilityGroup.postProcess calls postProcess here, which
 * copies the group's metadata and resolves the destination item id to a WalletItem anywhere in the
 * list. The transfer helpers derive a sorted fixed list, a short displayable subset, the overall
 * minimum and maximum, and a range test, all from the same TransferAmount data.
 */
package com.evvizo.jingitcore.model.wallet;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.AssetCatalogReference;
import com.evvizo.jingitcore.model.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WalletCapability implements Serializable {

  private static final String LOGTAG = WalletCapability.class.getSimpleName();
  @SerializedName("action")
  private WalletCapabilityType action;
  @SerializedName("uri")
  private String uri;
  @SerializedName("destWalletItemType")
  private DestWalletItemType destWalletItemType;
  @SerializedName("transferAmount")
  private TransferAmount transferAmount;
  @SerializedName("sources")
  private List<Source> sources;
  @SerializedName("displayName")
  private String displayName;
  private WalletItem targetWalletItem;
  private WalletCapabilityGroupMetadata groupMetadata;

  /**
   * These defaults keep the nested objects and the source list non-null when the JSON leaves those
   * keys out.
   */
  public WalletCapability() {
    this.destWalletItemType = new DestWalletItemType();
    this.transferAmount = new TransferAmount();
    this.sources = new ArrayList<Source>();
  }

  public final AssetCatalogReference getAssetCatalogReference() {
    return this.destWalletItemType.assetCatalog;
  }

  public final WalletItem getTargetWalletItem() {
    return this.targetWalletItem;
  }

  public final String getWalletItemTypeId() {
    return this.destWalletItemType.walletItemTypeId;
  }

  /**
   * Sorts the stored fixedOptions in place before wrapping it, so the field itself stays in
   * ascending order and later reads such as getDisplayableFixedTransferOptions see it sorted.
   */
  public final List<Money> getFixedTransferOptions() {
    final List<Money> result;
    final List<Money> fixedOptions;
    if (this.transferAmount != null) {
      Collections.sort(this.transferAmount.fixedOptions);
      fixedOptions = Collections.unmodifiableList(this.transferAmount.fixedOptions);
    } else {
      fixedOptions = new ArrayList<Money>();
    }

    result = fixedOptions;

    return result;
  }

  private List<Money> getDisplayableFixedTransferOptions() {
    final List<Money> fixedTransferOpts = this.getFixedTransferOptions();
    final List<Money> displayableFixed;
    // One fixed slot fewer is shown when range options are present
    if (this.getRangeTransferOptions().size() > 0) {
      // Example: fixed options 5, 10, 20, 50 and 100 with at least one range give 5, 10, 20, and
      // without ranges they give 5, 10, 20, 50. Because the list is sorted first, the kept slots
      // are the smallest amounts.
      displayableFixed = fixedTransferOpts.subList(0,
          Math.min(3, fixedTransferOpts.size()));
    } else {
      displayableFixed = fixedTransferOpts.subList(0,
          Math.min(4, fixedTransferOpts.size()));
    }
    return Collections.unmodifiableList(displayableFixed);
  }

  /**
   * Empty when the JSON gives transferAmount as null.
   */
  public final List<TransferRangeOption> getRangeTransferOptions() {
    if (this.transferAmount == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(this.transferAmount.rangeOptions);
  }

  /**
   * Takes the smallest range minimum and the smallest fixed option, then the lower of the two, and
   * returns null when there are neither ranges nor fixed options. Example: ranges 5 to 50 and 2 to
   * 10 with fixed 3 and 20 give 2.
   */
  public final Money getMinimumTransfer() {
    TransferRangeOption minFromRanges = null;
    final List<Money> options = new ArrayList<Money>();
    for (final TransferRangeOption o : this.getRangeTransferOptions()) {
      if (minFromRanges == null || o.getMin().compareTo(minFromRanges.getMin()) < 0) {
        minFromRanges = o;
      }
    }

    if (minFromRanges != null) {
      options.add(minFromRanges.getMin());
    }

    if (this.transferAmount != null && !this.transferAmount.fixedOptions.isEmpty()) {
      final Money minFixed = Collections.min(transferAmount.fixedOptions);
      if (minFixed != null) {
        options.add(minFixed);
      }
    }

    Money minOverall = null;
    if (!options.isEmpty()) {
      minOverall = Collections.min(options);
    }

    return minOverall;
  }

  /**
   * Compares the largest range maximum with the largest displayable fixed option, not the largest
   * of all fixed options. Example: fixed 10, 20, 30, 40 with a range of 5 to 25 keep only 10, 20,
   * 30 for display, so the result is 30.
   */
  public final Money getMaximumTransfer() {
    TransferRangeOption maxFromRanges = null;
    for (final TransferRangeOption o : getRangeTransferOptions()) {
      if (maxFromRanges == null || o.getMax().compareTo(maxFromRanges.getMax()) > 0) {
        maxFromRanges = o;
      }
    }

    Money maxFixed = null;
    if (transferAmount != null && !getDisplayableFixedTransferOptions().isEmpty()) {
      maxFixed = Collections.max(getDisplayableFixedTransferOptions());
    }

    Money maxOverall = null;
    if (maxFixed == null && maxFromRanges == null) {
      maxOverall = null;
      CrashlyticsHelper.log(5, LOGTAG, "No ranges were encountered. This is a strange situation.");
    } else if (maxFixed == null && maxFromRanges != null) {
      maxOverall = maxFromRanges.getMax();
    } else if (maxFromRanges == null || maxFromRanges.getMax().compareTo(maxFixed) < 0) {
      maxOverall = maxFixed;
    } else {
      maxOverall = maxFromRanges.getMax();
    }

    return maxOverall;
  }

  /**
   * Only transfer capabilities with at least one range can pass, so an amount that matches a fixed
   * option but no range gives false. The bounds are inclusive, as in
   * TransferRangeOption.isInRange.
   */
  public final boolean isTransferInRange(final Money amt) {
    boolean result;
    if (!isTransfer() || this.getRangeTransferOptions().isEmpty()) {
      result = false;
    } else {
      result = false;
      for (final TransferRangeOption range : this.getRangeTransferOptions()) {
        if (range.isInRange(amt)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public final String getEndpoint() {
    return this.uri;
  }

  public final boolean isTransfer() {
    return this.action == WalletCapabilityType.TRANSFER;
  }

  public final boolean isLinkAccount() {
    return this.action == WalletCapabilityType.LINK_ACCOUNT;
  }

  public final boolean isGetBalance() {
    return this.action == WalletCapabilityType.GET_BALANCE;
  }

  public final boolean isGetCertificate() {
    return this.action == WalletCapabilityType.GET_CERT;
  }

  public final boolean isToggleVisibility() {
    return this.action == WalletCapabilityType.TOGGLE_VISIBILITY;
  }

  public final boolean isDeleteCapability() {
    return this.action == WalletCapabilityType.DELETE_ACCOUNT;
  }

  public final String getDisplayName() {
    return this.displayName;
  }

  public final List<Source> getSources() {
    return this.sources;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("{action: ");
    builder.append(this.action);
    builder.append(", uri: ");
    builder.append(this.uri);
    if (this.destWalletItemType != null) {
      builder.append(", destWalletItemType.walletItemTypeId: ");
      builder.append(this.destWalletItemType.walletItemTypeId);
      builder.append(", destWalletItemType.reportingName: ");
      builder.append(this.destWalletItemType.reportingName);
      builder.append(", destWalletItemType.assetCatalog: ");
      builder.append(this.destWalletItemType.assetCatalog);
    } else {
      builder.append(", destWalletItemType: null");
    }
    if (this.transferAmount != null) {
      builder.append(", transferAmount.fixedOptions: [");
      for (final Money m : this.transferAmount.fixedOptions) {
        builder.append(m.toString());
        builder.append(", ");
      }
      builder.append("], transferAmount.rangeOptions: [");
      for (final TransferRangeOption o : this.transferAmount.rangeOptions) {
        builder.append("{minAmount: ");
        builder.append(o.getMin());
        builder.append(", maxAmount: ");
        builder.append(o.getMax());
        builder.append("}, ");
      }
      builder.append("]");
    } else {
      builder.append(", transferAmount: null");
    }

    builder.append("}");
    return builder.toString();
  }

  public static String getCapabilityNamePlaceholder() {
    return "Unknown";
  }

  public final WalletCapabilityGroupMetadata getGroupMetadata() {
    return this.groupMetadata;
  }

  /**
   * The group's metadata must already be set, which WalletCapabilityGroup.postProcess does before
   * calling here. The loop scans every item of every wallet and matches itemId ignoring case; if
   * several match, the last one scanned wins, and with no match targetWalletItem keeps its prior
   * value.
   */
  public final void postProcess(final WalletList walletList, final WalletCapabilityGroup enclosingGroup) {
    this.groupMetadata = enclosingGroup.getGroupMetadata();
    for (final Wallet wallet : walletList.getWallets()) {
      for (final WalletItem item : wallet.getItems()) {
        if (item.getId().equalsIgnoreCase(destWalletItemType.itemId)) {
          targetWalletItem = item;
        }
      }
    }
  }

  private enum WalletCapabilityType {
    GET_BALANCE,
    TRANSFER,
    GET_CERT,
    TOGGLE_VISIBILITY,
    DELETE_ACCOUNT,
    LINK_ACCOUNT
  }

  /**
   * Nested JSON object naming the destination item type, item id and asset catalog for this
   * capability.
   */
  private static class DestWalletItemType implements Serializable {
    @SerializedName("walletItemTypeId")
    public String walletItemTypeId;
    @SerializedName("itemId")
    public String itemId;
    @SerializedName("assetCatalog")
    public AssetCatalogReference assetCatalog;
    @SerializedName("reportingName")
    public String reportingName;
  }

  /**
   * Holds both kinds of transfer limits, and its constructor gives empty lists when the JSON
   * leaves either key out.
   */
  private static class TransferAmount implements Serializable {
    @SerializedName("fixedOptions")
    private List<Money> fixedOptions;
    @SerializedName("rangeOptions")
    private List<TransferRangeOption> rangeOptions;

    public TransferAmount() {
      this.fixedOptions = new ArrayList<Money>();
      this.rangeOptions = new ArrayList<TransferRangeOption>();
    }
  }

  /**
   * One source entry pairing a capability id with an item id; getSources returns the stored list
   * itself, not a copy.
   */
  public static class Source implements Serializable {

    @SerializedName("capabilityId")
    private int capabilityId;

    @SerializedName("itemId")
    private String itemId;

    public final int getCapabilityId() {
      return capabilityId;
    }

    public final String getItemId() {
      return itemId;
    }
  }
}
