/*
 * Carries a group's name, layout style and asset catalog as read from JSON, and
 * WalletCapabilityGroup looks these up by name.
 */
package com.evvizo.jingitcore.model.wallet;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.assets.AssetCatalogReference;

import java.io.Serializable;

public class WalletCapabilityGroupMetadata implements Serializable {

  @SerializedName("name")
  private String name;

  @SerializedName("layout")
  private GroupLayoutStyle layout;

  @SerializedName("assetCatalog")
  private AssetCatalogReference assetCatalogReference;

  /**
   * The private no-arg constructor leaves creation to Gson, which can call it by reflection.
   */
  private WalletCapabilityGroupMetadata() {
  }

  public final String getName() {
    return name;
  }

  public final GroupLayoutStyle getLayoutStyle() {
    return layout;
  }

  public final AssetCatalogReference getAssetCatalogReference() {
    return assetCatalogReference;
  }

  /**
   * Each constant maps the JSON string GRID or LIST to its layout.
   */
  public enum GroupLayoutStyle {
    @SerializedName("GRID")
    GRID,
    @SerializedName("LIST")
    LIST
  }
}
