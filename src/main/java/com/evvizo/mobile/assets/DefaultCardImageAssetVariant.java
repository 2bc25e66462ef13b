/*
 * Supplies the default card image by decoding a bundled drawable through the application context
 * on every getBitmap call; nothing is cached between calls.
 */
package com.evvizo.mobile.assets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvizo.jingitcore.assets.ImageAssetVariant;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;

public final class DefaultCardImageAssetVariant extends ImageAssetVariant {

    @Override
    public final Bitmap getBitmap() {
        return BitmapFactory.decodeResource(EvvizoApplication.getContext().getResources(), R.drawable.mobile_wallet_card_caption_1850x1200);
    }
}
