/*
 * Fetches the offer detail hero image, logging a warning and returning null when the image asset
 * is absent.
 */
package com.evvizo.jingitcore.assets;

import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;

public class OfferAssetCatalog extends AssetCatalog {

    private static final String LOGTAG = OfferAssetCatalog.class.getSimpleName();

    public final ImageAssetVariant getOfferDetailHero() {
        ImageAssetVariant rc = null;
        try {
            // A missing variant throws RuntimeException rather than returning null.
            rc = getImageAsset("reservation", "all_2x_20150406");
        } catch (NoSuchAssetException e) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Offer details hero image was not resolved");
        }

        return rc;
    }
}
