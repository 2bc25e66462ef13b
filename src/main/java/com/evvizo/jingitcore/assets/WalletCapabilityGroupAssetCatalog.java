package com.evvizo.jingitcore.assets;

/**
 * Uses only the base lookups. It is registered under the token "walletCapabilityGroup".
 */
public class WalletCapabilityGroupAssetCatalog extends AssetCatalog {

    /**
     * No custom wiring in WalletCapabilityGroupAssetCatalog
     */
}
