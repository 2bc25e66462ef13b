package com.evvizo.mobile.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.subview.EvvizoBaseFragment;

/**
 * Base of the fragments whose requests carry the device location. From its creation until it
 * stops it keeps the shared location provider listening, and it restarts it on each start.
 */
public abstract class LocationAwareFragment extends EvvizoBaseFragment {
    protected DefaultAndroidLocationProvider mLocationProvider = DefaultAndroidLocationProvider.getInstance();
    private final ActivityObserverSet mLocationHelper = new ActivityObserverSet();

    public LocationAwareFragment() {
        mLocationHelper.addObserver(mLocationProvider);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationHelper.onCreateObserved();
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationHelper.onStartObserved();
    }

    @Override
    public void onStop() {
        super.onStop();
        mLocationHelper.onStopObserved();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment destroyed without having started must not leave the provider listening.
        mLocationHelper.onStopObserved();
    }

    /**
     * Whether the GPS or the network provider is on.
     */
    public final boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) EvvizoApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
