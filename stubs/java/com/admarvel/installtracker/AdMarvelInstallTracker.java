/*
 * Plain stand-in for the AdMarvel install tracker (an ad service that cannot be had here):
 * calls are accepted and do nothing. Only the members that the app calls.
 */
package com.admarvel.installtracker;

import android.content.Context;

public class AdMarvelInstallTracker {

    public AdMarvelInstallTracker(final Context context) {
    }

    public void registerTrackingEvent() {
    }
}
