/*
 * Plain stand-in for the Fabric SDK start-up (crash reports, a service that cannot be had here):
 * calls are accepted and do nothing. Only the members that the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {

    private Fabric() {
    }

    public static void with(final Context context, final Crashlytics kit) {
    }
}
