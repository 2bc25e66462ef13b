package com.evvizo.jingitcore.assets;

/**
 * Copy getters return "" when the key is missing or empty.
 */
public class MoneyAssetCatalog extends AssetCatalog {

    public final String getTypeText() {
        return getCopyAsset("type", "");
    }

    public final String getOfferDisplayText() {
        return getCopyAsset("offerDisplay", "");
    }

    /**
     * Returns the header logo of the Money Activity
     *
     * @return ImageAssetVariant value of the header logo
     */
    public final ImageAssetVariant getHeaderLogo() {
        // The header logo is required: a missing asset is rethrown unchecked, and a missing
        // "retina" variant throws directly.
        try {
            return getImageAsset("headerLogo", "retina");
        } catch (NoSuchAssetException e) {
            // Every money asset catalog should have a header logo asset defined
            throw new RuntimeException("We should always have a header logo", e);
        }
    }

    /**
     * Returns the earn icon background of the Money Activity
     *
     * @return ImageAssetVariant value of the earn icon background
     */
    public final ImageAssetVariant getEarnIconBackground() {
        // Required asset, handled the same way as the header logo.
        try {
            return getImageAsset("earnIconBackground", "retina");
        } catch (NoSuchAssetException e) {
            // Every money asset catalog should have an earn icon background asset defined
            throw new RuntimeException("We should always have an earn icon background", e);
        }
    }

    /**
     * Returns the payout screen background of the Money Activity
     *
     * @return ImageAssetVariant value of the payout screen background
     */
    public final ImageAssetVariant getPayoutScreenBackground() {
        // Required asset, handled the same way as the header logo.
        try {
            return getImageAsset("payoutScreenBackground", "retina");
        } catch (NoSuchAssetException e) {
            // Every money asset catalog should have a payout screen background asset defined
            throw new RuntimeException("We should always have a payout screen background", e);
        }
    }
}
