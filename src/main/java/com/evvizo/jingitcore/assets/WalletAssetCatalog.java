package com.evvizo.jingitcore.assets;

public class WalletAssetCatalog extends AssetCatalog {

    /**
     * Returns the wallet image asset
     *
     * @return ImageAssetVariant value of the wallet asset
     */
    public final ImageAssetVariant getWalletImage(String aVariant) {
        // The wallet image and logo are required. A missing asset becomes a RuntimeException, so
        // callers get no null.
        try {
            return getImageAsset("walletImage", aVariant);
        } catch (NoSuchAssetException e) {
            // Every wallet asset catalog should have a wallet image asset defined
            throw new RuntimeException("We should always have a wallet image", e);
        }
    }

    /**
     * Returns the wallet logo asset
     *
     * @return ImageAssetVariant value of the wallet asset
     */
    public final ImageAssetVariant getWalletLogoImage(String aVariant) {
        try {
            return getImageAsset("walletLogo", aVariant);
        } catch (NoSuchAssetException e) {
            // Every wallet asset catalog should have a wallet logo asset defined
            throw new RuntimeException("We should always have a wallet logo", e);
        }
    }

    /**
     * Returns the wallet hero image asset
     *
     * @return ImageAssetVariant value of the wallet hero image, null if not defined
     */
    public final ImageAssetVariant getWalletHeroImage(String aVariant) {
        // The hero image is optional: an absent asset gives null. An unknown aVariant still throws
        // unchecked.
        ImageAssetVariant rc = null;
        try {
            rc = getImageAsset("walletHeroImage", aVariant);
        } catch (NoSuchAssetException e) {
            // Not every asset catalog has a hero image asset defined -- this is fine
        }
        return rc;
    }
}
