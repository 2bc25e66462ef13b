/*
 * Reads the Play Store install referrer from a broadcast and URL-decodes it. The result is stored
 * as the active short code only when the decoded text starts with the app's short-code URL prefix.
 * Missing extras, a missing referrer, a non-matching prefix or a decoding error all leave
 * preferences unchanged.
 */
package com.evvizo.mobile.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Handles Google Play Store referrer events.
 */
public class PlayStoreReferrerBroadcastReceiver extends BroadcastReceiver {

    private static final String LOGTAG = PlayStoreReferrerBroadcastReceiver.class.getSimpleName();
    /**
     * Read from resources when the class is initialized, so the application context must already
     * exist by then.
     */
    private static final String SHORTCODE_URI_PREFIX = EvvizoApplication.getContext().getString(R.string.common_Url_ShortCode);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String refString = extras.getString("referrer");
            if (refString != null) {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Received raw referrer string: " + refString);
                Uri shortcodeUri = constructUriFromReferrerString(refString);
                if (shortcodeUri != null) {
                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Resolved shortcode Uri from referrer parameter: '"
                        + shortcodeUri.toString() + "'.");
                    AppPreferences.getAppPreferences().setActiveShortcode(shortcodeUri);
                }
            }
        }
    }

    /**
     * Constructs a Uri from the provided Google Play Store referrer.
     *
     * @param referrerString the Google Play Store referrer
     * @return the decoded Uri if it starts with the short-code Uri prefix, otherwise null
     */
    @Nullable
    private static Uri constructUriFromReferrerString(final String referrerString) {
        Uri resolvedUri = null;
        try {
            if (referrerString != null) {
                // Decoding turns percent escapes and '+' into characters. A malformed escape
                // throws IllegalArgumentException, which is caught below, logged, and leaves the
                // result null.
                String decodedUriString = URLDecoder.decode(referrerString, "UTF-8");
                if (decodedUriString != null) {
                    // The prefix is checked on the decoded string, so a referrer whose prefix is
                    // percent-encoded still matches.
                    if (decodedUriString.startsWith(SHORTCODE_URI_PREFIX)) {
                        resolvedUri = Uri.parse(decodedUriString);
                    }
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Error while decoding referrer string: '"
                + referrerString + "'.", e);
        }

        return resolvedUri;
    }
}
