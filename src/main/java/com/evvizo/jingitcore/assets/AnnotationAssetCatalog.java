package com.evvizo.jingitcore.assets;

public class AnnotationAssetCatalog extends AssetCatalog {

    /**
     * Throws unchecked when the "body" asset is missing, so callers never receive null.
     */
    public final ImageAssetVariant getBackgroundImage() {
        try {
            return getImageAsset("body", "retina");
        } catch (NoSuchAssetException e) {
            // We should always have a background image asset
            throw new RuntimeException("We should always have a body image", e);
        }
    }
}
