package com.evvizo.jingitcore.assets;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Gson fills these maps from the catalog JSON. A map is null when its key is absent from the JSON,
 * and only colors, and copy where a default value is given, are checked for null.
 */
public abstract class AssetCatalog {

    /**
     * The organization colors to brand the app for a specific client
     */
    private final class ColorAsset {

        /**
         * Alpha is a fraction that getColorAsset scales by 255. Red, green and blue go to
         * Color.argb as given.
         */
        @SerializedName("alpha")
        private double alpha;

        @SerializedName("blue")
        private int blue;

        @SerializedName("green")
        private int green;

        @SerializedName("red")
        private int red;
    }

    /**
     * Map organization specific array of colors
     */
    @SerializedName("colors")
    private Map<String, ColorAsset> mColors;

    /**
     * Map of organization specific copy strings, ex. "Save with {Organization Name}!"
     */
    @SerializedName("copy")
    private Map<String, String> mCopyAssets;

    /**
     * Map of organization specific images
     */
    @SerializedName("images")
    private Map<String, Map<String, ImageAssetVariant>> mImages;

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        // Lists images only. The output keeps trailing separators, e.g. "body: {retina: {...}, },
        // ".
        for (Map.Entry<String, Map<String, ImageAssetVariant>> e : mImages.entrySet()) {
            str.append(e.getKey() + ": {");
            for (Map.Entry<String, ImageAssetVariant> sub : e.getValue().entrySet()) {
                str.append(sub.getKey() + ": " + sub.getValue().toString() + ", ");
            }
            str.append("}, ");
        }
        return str.toString();
    }

    /**
     * Returns the copy string specified by aName
     *
     * @param aName Name of copy string, ex. "walletTitleText"
     * @return String of copy string
     */
    public final String getCopyAsset(String aName) {
        return mCopyAssets.get(aName);
    }

    /**
     * A key mapped to an empty string counts as missing and yields defaultValue.
     */
    public final String getCopyAsset(String aName, String defaultValue) {
        final String value = (mCopyAssets != null) ? mCopyAssets.get(aName) : null;

        if (value == null || value.isEmpty()) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Returns an integer representation of the color asset specified by aName,
     * or black if no such color asset exists.
     *
     * @param aName Name of the color asset, ex. "primaryColor"
     *
     * @return an integer of the color asset
     */
    public final int getColorAsset(String aName) {

        // With no "colors" section in the JSON, every lookup falls back to black.
        final ColorAsset asset = (mColors != null) ? mColors.get(aName) : null;

        // The cast truncates: alpha 0.5 gives (int) 127.5 = 127, not 128.
        return (asset != null) ? Color.argb((int) (asset.alpha * 255), asset.red, asset.green, asset.blue) : Color.BLACK;
    }

    /**
     * Returns the image asset specified by aAssetName based on aVariant location.
     *
     * @param aAssetName Name of the image asset, ex "walletImage" or "walletLogo"
     * @return ImageAssetVariant specific to aAssetName
     */
    public final ImageAssetVariant getImageAsset(String aAssetName, String aVariantName)
            throws NoSuchAssetException {

        final Map<String, ImageAssetVariant> imageAsset = mImages.get(aAssetName);
        if (imageAsset == null) {
            throw new NoSuchAssetException("No such image asset: '" + aAssetName + "'");
        }

        final ImageAssetVariant variant = imageAsset.get(aVariantName);
        // A missing variant is unchecked, unlike a missing asset name, so catching
        // NoSuchAssetException does not cover it.
        if (variant == null) {
            throw new RuntimeException("No such variant: '" + aVariantName + "' for image asset: '"
                    + aAssetName + "'");
        }

        return variant;
    }

    /**
     * Types of asset catalogs - UNDEFINED type is returned if asset catalog type is unknown
     */
    public enum AssetCatalogType {

        /**
         * Each token must match the catalog type string exactly. The match is case-sensitive, and
         * "threshold" selects AnnotationAssetCatalog.
         */
        MONEY("money", MoneyAssetCatalog.class),
        OFFER("offer", OfferAssetCatalog.class),
        WALLET("wallet", WalletAssetCatalog.class),
        WALLET_ITEM("walletItem", WalletItemAssetCatalog.class),
        WALLET_CAPABILITY_GROUP("walletCapabilityGroup", WalletCapabilityGroupAssetCatalog.class),
        DYNAMIC_FORM("dynamicForm", DynamicFormAssetCatalog.class),
        ANNOTATION_ASSET_CATALOG("threshold", AnnotationAssetCatalog.class),
        UNDEFINED("undefined", null);

        /**
         * The string representation of the asset catalog type
         */
        private String mToken;

        /**
         * Every constant registers its class while the enum initializes, so the registry is filled
         * once AssetCatalogType is first used. UNDEFINED registers null.
         */
        AssetCatalogType(String aType, Class<? extends AssetCatalog> aAssetCatalogClass) {
            this.mToken = aType;
            AssetCatalogTypeRegistry.getInstance().addType(this, aAssetCatalogClass);
        }

        /**
         * Returns the AssetCatalogType associated with aToken
         *
         * @param aToken String of the asset catalog type (ex. "walletItem")
         *
         * @return AssetCatalogType of aToken
         */
        public static AssetCatalogType getTypeFromString(String aToken) {

            // A null or unknown token falls through to UNDEFINED.
            for (AssetCatalogType type : values()) {
                if (type.mToken.equals(aToken)) {
                    return type;
                }
            }

            return UNDEFINED;
        }
    }
}
