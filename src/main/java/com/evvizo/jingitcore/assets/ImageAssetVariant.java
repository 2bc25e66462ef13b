package com.evvizo.jingitcore.assets;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;

/**
 * Gson fills these fields. Width and height stay 0 when absent from the JSON.
 */
public class ImageAssetVariant {

    /**
     * The width of the image asset
     */
    @SerializedName("width")
    private int mWidth;

    /**
     * The height of the image asset
     */
    @SerializedName("height")
    private int mHeight;

    /**
     * The web link of the image asset
     */
    @SerializedName("url")
    private String mRawUri;

    @Override
    public String toString() {
        return "{width: " + mWidth + ", height: " + mHeight + ", url: " + mRawUri + "}";
    }

    /**
     * Returns a bitmap of the image at mRawUri from the image cache
     *
     * @return the bitmap provided by the image cache
     */
    public Bitmap getBitmap() {
       return ImageCacheSingleton.getImage(mRawUri);
    }

    /**
     * Requests the bitmap from the image cache, delivered to aListener on completion
     *
     * @param aListener Listener to notify when the bitmap is available
     */
    public final void getBitmap(final ImageCacheSingleton.OnCompleteListener aListener) {
       ImageCacheSingleton.getImage(mRawUri, aListener);
    }

    /**
     * Returns a FutureWebResult relative to mRawUri asset path
     *
     * @return FutureWebResult<Bitmap> of asset resolved by mRawUri, null if mRawUri asset path is not declared
     */
    public final FutureWebResult<Bitmap> getFutureBitmap() {
        // Only this method checks for a missing URL. Both getBitmap methods pass mRawUri through
        // as is.
        return (mRawUri != null) ? ImageCacheSingleton.getImageFuture(mRawUri) : null;
    }
}
