/*
 * Keeps one process-wide location source that listens to the GPS and network providers only while
 * its count of started observers is above zero. Fixes arrive through mListener on the main looper
 * and go to onFix, which stores the newest fix and completes every waiting LocationFuture.
 * getLocationIfAvailable compares that fix with the providers' last known locations by time.
 * getLocation returns a future that is either done at once or queued until a fix arrives or its
 * ten-second deadline passes. The monitor of the instance guards all shared state.
 */
package com.evvizo.mobile.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.activity.ActivityObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The device location from android.location.LocationManager, shared by every screen. While at
 * least one observed activity or fragment is started it listens to the GPS and network
 * providers. A location is the newest fix heard, or the providers' last known one.
 */
public final class DefaultAndroidLocationProvider implements ActivityObserver {
    private static final String LOGTAG = DefaultAndroidLocationProvider.class.getSimpleName();

    /** How long a location future waits for a first fix before it gives null. */
    private static final long LOCATION_TIMEOUT_MS = 10000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * Created on the first getInstance call with the application context, so it outlives any one
     * screen.
     */
    private static DefaultAndroidLocationProvider sInstance;

    private final LocationManager mLocationManager;
    private Location mLastFix;
    /**
     * Counts started observers: updates are requested when the count goes from 0 to 1 and removed
     * when it goes from 1 to 0.
     */
    private int mStartedCount = 0;
    private final List<LocationFuture> mWaiting = new ArrayList<LocationFuture>();

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    };

    public static synchronized DefaultAndroidLocationProvider getInstance() {
        if (sInstance == null) {
            sInstance = new DefaultAndroidLocationProvider(EvvizoApplication.getContext());
        }
        return sInstance;
    }

    private DefaultAndroidLocationProvider(final Context aContext) {
        mLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest location known now, or null.
     */
    public final synchronized Location getLocationIfAvailable() {
        Location best = mLastFix;
        for (String provider : PROVIDERS) {
            try {
                Location known = mLocationManager.getLastKnownLocation(provider);
                // The newest fix time wins, and ties keep the earlier candidate. With mLastFix at
                // time 1000 and a GPS last known location at 1500, the GPS location is returned.
                if (known != null && (best == null || known.getTime() > best.getTime())) {
                    best = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // this provider is not available to the app
            }
        }
        return best;
    }

    /**
     * A future of the location: done at once with a known location, else done with the next fix,
     * or with null once LOCATION_TIMEOUT_MS has passed without one.
     */
    public final synchronized Future<Location> getLocation() {
        LocationFuture future = new LocationFuture();
        Location known = getLocationIfAvailable();
        if (known != null) {
            future.set(known);
        } else {
            // Futures that timed out without a fix are dropped.
            for (Iterator<LocationFuture> it = mWaiting.iterator(); it.hasNext(); ) {
                if (it.next().isDone()) {
                    it.remove();
                }
            }
            mWaiting.add(future);
        }
        return future;
    }

    @Override
    public final synchronized void notifyActivityStarted() {
        mStartedCount++;
        if (mStartedCount == 1) {
            for (String provider : PROVIDERS) {
                try {
                    if (mLocationManager.isProviderEnabled(provider)) {
                        // Asks for updates at most every 5000 ms and 100 m, delivered on the main
                        // looper. A provider that is off at this moment is not registered until
                        // the count falls to zero and rises again.
                        mLocationManager.requestLocationUpdates(provider, 5000, 100, mListener, Looper.getMainLooper());
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "No location updates from " + provider + ": " + e.getMessage());
                }
            }
        }
    }

    @Override
    public final synchronized void notifyActivityStopped() {
        // Ignores a stop without a matching start, so the count never goes below zero.
        if (mStartedCount > 0) {
            mStartedCount--;
            if (mStartedCount == 0) {
                mLocationManager.removeUpdates(mListener);
            }
        }
    }

    private synchronized void onFix(final Location aLocation) {
        mLastFix = aLocation;
        // Every waiting future gets the same fix, then the list is emptied so that onFix sets none
        // of them twice.
        for (LocationFuture future : mWaiting) {
            future.set(aLocation);
        }
        mWaiting.clear();
    }

    /**
     * A location that arrives once, or null after the timeout.
     */
    private static final class LocationFuture implements Future<Location> {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        /**
         * The deadline is fixed at creation, so time spent queued counts against the ten seconds.
         */
        private final long mDeadline = System.currentTimeMillis() + LOCATION_TIMEOUT_MS;
        private volatile Location mLocation;

        final void set(final Location aLocation) {
            mLocation = aLocation;
            mLatch.countDown();
        }

        @Override
        public boolean cancel(final boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            // Done once a fix has been set or the deadline has passed; the pruning in getLocation
            // relies on this.
            return mLatch.getCount() == 0 || System.currentTimeMillis() >= mDeadline;
        }

        @Override
        public Location get() throws InterruptedException {
            // Waits only until the deadline and returns null if no fix came. Fixes are delivered
            // on the main looper, so a wait on that thread cannot be ended by a fix.
            mLatch.await(Math.max(0, mDeadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            return mLocation;
        }

        @Override
        public Location get(final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
            long remaining = Math.max(0, mDeadline - System.currentTimeMillis());
            // Waits the shorter of the caller's timeout and the time left. With 4000 ms left and
            // no fix, a 1 s timeout throws TimeoutException, while a 10 s timeout waits 4000 ms
            // and returns null.
            if (!mLatch.await(Math.min(unit.toMillis(timeout), remaining), TimeUnit.MILLISECONDS)
                    && unit.toMillis(timeout) < remaining) {
                throw new TimeoutException("No location yet");
            }
            return mLocation;
        }
    }
}
