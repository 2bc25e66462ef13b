package com.evvizo.jingitcore.assets;

import com.google.gson.annotations.SerializedName;

public class WalletItemAssetCatalog extends AssetCatalog {

    /**
     * Read from the JSON "id" and used only in error messages. It stays 0 when absent.
     */
    @SerializedName("id")
    private int mId;

    /**
     * Returns the wallet item image
     *
     * @return ImageAssetVariant value of the wallet item image asset
     */
    public final ImageAssetVariant getWalletItemImage(String aVariant) {

        try {
            return getImageAsset("walletItemImage", aVariant);
        } catch (NoSuchAssetException e) {
            // Every wallet item asset catalog should have a wallet item image asset defined
            throw new RuntimeException("All wallet items should have a wallet item image asset", e);
        }
    }

    /**
     * Returns the wallet item multitransfer hero image.
     *
     * @return ImageAssetVariant value of the wallet item hero image asset
     */
    public final ImageAssetVariant getMultiTransferHero() {
        try {
            return getImageAsset("multiTransferHero", "retina");

        } catch (NoSuchAssetException e) {
            // The message names the catalog by id and its "walletItemText" copy. That copy appears
            // as "null" when the key is missing.
            throw new RuntimeException("Error in asset catalog " + mId + " (" + getCopyAsset("walletItemText")
                    + "), All wallet items should have a multitransfer hero image asset", e);
        }
    }

    /**
     * Returns the wallet item card image, or defaultImage if no card image asset is defined
     */
    public final ImageAssetVariant getWalletItemCardImage(String aVariant, ImageAssetVariant defaultImage) {
        // defaultImage is returned only when the asset name is absent. A missing variant throws
        // instead.
        ImageAssetVariant rc = defaultImage;
        try {
            rc = getImageAsset("walletItemCardImage", aVariant);
        } catch (NoSuchAssetException e) {
            //default image used
        }
        return rc;
    }
}
