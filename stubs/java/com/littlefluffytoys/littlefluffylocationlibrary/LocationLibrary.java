/*
 * Small working replacement of the LittleFluffy location library (not served by any registry here):
 * keeps the device's location fresh through android.location.LocationManager.
 * Only the members that the app calls.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public final class LocationLibrary {

    private LocationLibrary() {
    }

    /** Starts the library for the app; a first fix is asked for at once. */
    public static void initialiseLibrary(final Context context, final String packageName) {
        forceLocationUpdate(context);
    }

    /** Asks every enabled provider for one new fix; LocationInfo reads it once it arrives. */
    public static void forceLocationUpdate(final Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (final String provider : manager.getProviders(true)) {
            try {
                manager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                    }

                    @Override
                    public void onStatusChanged(final String p, final int status, final Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(final String p) {
                    }

                    @Override
                    public void onProviderDisabled(final String p) {
                    }
                }, Looper.getMainLooper());
            } catch (final SecurityException | IllegalArgumentException e) {
                // no permission for this provider: it is skipped
            }
        }
    }

    static Location lastKnownLocation(final Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (final String provider : manager.getProviders(true)) {
                try {
                    final Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (final SecurityException e) {
                    // no permission for this provider: it is skipped
                }
            }
        }
        return best;
    }
}
