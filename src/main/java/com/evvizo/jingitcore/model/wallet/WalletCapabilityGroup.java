/*
 * Holds a named group of capabilities from JSON and, in postProcess, links the group to its
 * matching metadata in the wallet list before post-processing each capability.
 */
package com.evvizo.jingitcore.model.wallet;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WalletCapabilityGroup implements Serializable {

  @SerializedName("name")
  private String name;

  @SerializedName("capabilities")
  private List<WalletCapability> capabilities;

  private WalletCapabilityGroupMetadata groupMetadata;

  private WalletCapabilityGroup() {
  }

  public final List<WalletCapability> getCapabilities() {
    return capabilities;
  }

  public final WalletCapabilityGroupMetadata getGroupMetadata() {
    return this.groupMetadata;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("{name: ");
    builder.append(this.name);
    builder.append(", capabilities: [");
    for (final WalletCapability c : this.capabilities) {
      builder.append(c.toString());
      builder.append(", ");
    }
    builder.append("]}");
    return builder.toString();
  }

  /**
   * The metadata must be linked before the capability loop, because each capability copies it from
   * this group. Names match exactly and the first match wins; with no match, groupMetadata stays
   * null.
   */
  public final void postProcess(final WalletList walletList) {
    for (final WalletCapabilityGroupMetadata meta : walletList.getWalletCapabilityGroupMetadata()) {
      if (meta.getName().equals(this.name)) {
        this.groupMetadata = meta;
        break;
      }
    }
    for (final WalletCapability capability : capabilities) {
      capability.postProcess(walletList, this);
    }
  }
}
