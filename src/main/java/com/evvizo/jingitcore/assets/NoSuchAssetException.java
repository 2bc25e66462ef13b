package com.evvizo.jingitcore.assets;

/**
 * Exception thrown when an organization image asset is requested but it does not exist
 * (eg getImageAsset("cheeseburger", "retina")).
 */
public class NoSuchAssetException extends Exception {

    /**
     * Checked. Raised only for a missing asset name, never for a missing variant.
     */
    public NoSuchAssetException(String aMsg) {
        super(aMsg);
    }
}
