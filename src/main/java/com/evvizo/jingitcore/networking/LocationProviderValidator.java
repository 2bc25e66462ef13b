/*
 * Judges whether a network-provider fix is plausible by measuring its distance from the last
 * location stored by LocationInfo. isProviderValid must run first: it stores the listener, arms a
 * one-shot flag, disables the test network provider and requests network updates on the main
 * looper. isLocationSuspicious then checks the first fix it is given. killUpdates relies on
 * locManager and netListener set by that earlier call.
 */
package com.evvizo.jingitcore.networking;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

public final class LocationProviderValidator {
    private static final String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    Context context;
    private LocationManager locManager;
    private LocationListener netListener;
    private Location netLoc;
    private int providerCode;
    /**
     * Armed by isProviderValid and cleared by the first isLocationSuspicious, so only one fix is
     * compared.
     */
    private Boolean saveNetLocation;

    // The providerCode will be:
    // 0 = location is legit
    // 1 = Network Location is spoofed
    // -1 = not initialized


    public LocationProviderValidator(Context c)
    {
        context = c;
        providerCode = -1;
        saveNetLocation = false;
    }

    public boolean isLocationSuspicious(Location aLocation)
    {
        locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Starts as true, so an unarmed flag or a disabled network provider both report the
        // location as suspicious.
        boolean isLocationSuspicious = true;
        if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            Boolean gpsVsNetDifferExcessively = false;
            if (saveNetLocation){
                saveNetLocation = false;
                netLoc = aLocation;
                LocationInfo NetLoc = new LocationInfo(context);
                float[] results = new float[1];

                Location.distanceBetween(NetLoc.lastLat, NetLoc.lastLong, netLoc.getLatitude(), netLoc.getLongitude(), results);
                // A gap over 1500 m is suspicious: fixes 2 km apart give providerCode 1 and true,
                // fixes 800 m apart give 0 and false.
                if(results[0] > 1500)
                    gpsVsNetDifferExcessively = true;

                providerCode = gpsVsNetDifferExcessively ? 1: 0;
                isLocationSuspicious = providerCode != 0;
            } else {
                locManager.removeUpdates(netListener);
            }
        } else {
        // A disabled network provider triggers the core's suspicious-location action and leaves
        // the result true.
        EvvizoCore.getInstance().executeSuspiciousLocationAction();
    }
        return isLocationSuspicious;
    }

    public boolean isProviderValid(LocationListener aNetListener)
    {
        locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        netListener = aNetListener;
        saveNetLocation = true;

        try {
            // Throws when the app cannot manage test providers; the false return makes the caller
            // build params without a spoof check.
            locManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        } catch (Exception aException){
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failure while trying to set up location spoof detection: " + aException.getMessage());
            return false;
        }

        CrashlyticsHelper.log(Log.INFO, LOGTAG, "NETWORK Location refresh started!");
        locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, aNetListener, Looper.getMainLooper());
        return true;
    }


    public void killUpdates(){
        locManager.removeUpdates(netListener);
    }

}
