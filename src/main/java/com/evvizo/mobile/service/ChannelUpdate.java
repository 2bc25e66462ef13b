/*
 * A bound service that tells a single listener when to check for channel updates. A handler loop
 * runs every 5 seconds and calls checkForUpdates once the requestUpdate flag is set. The flag is
 * set either by a 60-second timer or by network location fixes showing the device moved 100 m at
 * walking speed, or 1000 m when faster. Clients bind with bindService, get the service from
 * ChannelUpdateBinder and call setListener. Unbinding drops the listener, but the loop runs until
 * onDestroy.
 */
package com.evvizo.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

public class ChannelUpdate extends Service {

    private static String LOGTAG = "com.evvizo.mobile.service.ChannelUpdate";
    /**
     * This is the time of the last listener call in elapsedRealtime milliseconds; once 60000 ms
     * have passed since it, the loop forces a request.
     */
    long lastUpdateRequest = SystemClock.elapsedRealtime();
    private LocationManager locManager;
    private Location lastRequestUpdateLocation;
    /**
     * Cleared by the loop when it consumes a request and by setListener.
     */
    boolean requestUpdate = true;

    private IBinder binder = new ChannelUpdateBinder();
    ChannelUpdateListener currentUpdateListener;
    Runnable downloaderRunnable;
    Handler updateHandler = new Handler();

    private LocationListener locationListener = new LocationListener() {
        @Override
        public final void onLocationChanged(final Location location) {
            // The first fix after setListener only becomes the baseline and never triggers an
            // update.
            if (lastRequestUpdateLocation == null) {
                lastRequestUpdateLocation = location;
            } else {                                                 // watch for location change
                // Location.getSpeed returns 0 when the fix has no speed, so such fixes use the 100
                // m rule. For example, a 150 m move triggers at 2 m/s but not at 10 m/s.
                if (location.getSpeed() < 4.47) {       // update more frequently when walking
                    if (location.distanceTo(lastRequestUpdateLocation) >= 100) {
                        lastRequestUpdateLocation = location;
                        requestUpdate = true;
                    }
                } else if (location.distanceTo(lastRequestUpdateLocation) >= 1000) {
                    lastRequestUpdateLocation = location;
                    requestUpdate = true;
                }
            }
        }

        @Override
        public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
            // NOOP
        }

        @Override
        public final void onProviderEnabled(final String provider) {
            // NOOP
        }

        @Override
        public final void onProviderDisabled(final String provider) {
            // NOOP
        }
    };

    public final class ChannelUpdateBinder extends Binder {
        public final ChannelUpdate getService() {
            return ChannelUpdate.this;
        }
    }

    public interface ChannelUpdateListener {
        void checkForUpdates();
    }

    public static void bindService(Context context, ServiceConnection conn) {
        context.bindService(new Intent(context, ChannelUpdate.class), conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Resets the clock, any pending request and the baseline, so a new listener is first called
     * after 60 s or after fresh movement, not at once.
     */
    public final void setListener(ChannelUpdateListener listener) {
        lastUpdateRequest = SystemClock.elapsedRealtime();
        requestUpdate = false;
        lastRequestUpdateLocation = null;
        currentUpdateListener = listener;
    }


    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // After this the loop keeps running, but requests are discarded until a listener is set
        // again.
        currentUpdateListener = null;
        return false;
    }

    private void stopTimerAndUpdateRequest() {
        updateHandler.removeCallbacks(downloaderRunnable);
    }

    @Override
    public void onCreate() {
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // If the network provider is off at creation, no location updates are registered and
            // only the 60-second timer can trigger checks.
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, locationListener);
        }

        stopTimerAndUpdateRequest();
        downloaderRunnable = new Runnable() {
            @Override
            public final void run() {
                // For example, with the last call at 10000 ms and now at 70500 ms, 60500 >= 60000,
                // so an update is requested without any movement.
                if (SystemClock.elapsedRealtime() - lastUpdateRequest >= 60000) {
                    requestUpdate = true;
                }
                if (requestUpdate) {
                    // The flag is cleared even with no listener, so that request is lost.
                    // lastUpdateRequest is not reset in that case, though, so the timer fires
                    // again on every later tick.
                    requestUpdate = false;
                    if (currentUpdateListener != null) {
                        lastUpdateRequest = SystemClock.elapsedRealtime();

                        currentUpdateListener.checkForUpdates();
                    }
                }
                // Rescheduling makes the checks run at 5-second granularity until onDestroy
                // removes the callback.
                updateHandler.postDelayed(downloaderRunnable, 5000);
            }
        };
        updateHandler.post(downloaderRunnable);
    }

    @Override
    public void onDestroy() {
        stopTimerAndUpdateRequest();
        locManager.removeUpdates(locationListener);
    }
}
