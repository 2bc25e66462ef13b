/*
 * Small working replacement of the LittleFluffy location library (not served by any registry here):
 * the device's last location fix, read from android.location.LocationManager.
 * Only the members that the app calls.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;

/**
 * The freshest last known fix over all providers. Without a fix, lastLat and lastLong are NaN,
 * which the app's range checks treat as no location.
 */
public class LocationInfo {

    public float lastLat = Float.NaN;
    public float lastLong = Float.NaN;
    /** Accuracy of the fix in metres. */
    public int lastAccuracy;

    public LocationInfo(final Context context) {
        final Location best = LocationLibrary.lastKnownLocation(context);
        if (best != null) {
            lastLat = (float) best.getLatitude();
            lastLong = (float) best.getLongitude();
            lastAccuracy = Math.round(best.getAccuracy());
        }
    }
}
