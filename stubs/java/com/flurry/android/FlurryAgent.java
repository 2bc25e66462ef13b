/*
 * Plain stand-in for the Flurry analytics SDK (a service that cannot be had here):
 * calls are accepted and do nothing. Only the members that the app calls.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(final Context context, final String apiKey) {
    }

    public static void onEndSession(final Context context) {
    }

    public static void logEvent(final String eventName) {
    }
}
