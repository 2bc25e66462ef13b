/*
 * Provides a single placeholder bitmap for wallet card logos, decoded from a bundled drawable on
 * first request and shared afterwards.
 */
package com.evvizo.mobile.assets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;

public final class WalletCapabilityPlaceholder {

    public static Bitmap getWalletItemCardLogoPlaceholder() {
        return LogoHolder.WALLET_ITEM_CARD_LOGO_PLACEHOLDER;
    }

    /**
     * Initializing this holder class runs the decode once, lazily, on first access.
     */
    private static final class LogoHolder {
        public static final Bitmap WALLET_ITEM_CARD_LOGO_PLACEHOLDER
            = BitmapFactory.decodeResource(
                EvvizoApplication.getContext().getResources(), R.drawable.mobile_wallet_card_caption_1850x1200);
    }
}
