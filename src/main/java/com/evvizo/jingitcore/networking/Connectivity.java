/*
 * Reports whether the device has a usable network by asking the Android ConnectivityManager about
 * the mobile, Wi-Fi and WiMAX network types. Each isConnected() call builds a fresh instance from
 * the EvvizoCore context, resets its flags, fills them from the three NetworkInfo records and
 * returns their logical OR, so no state survives between calls.
 */
package com.evvizo.jingitcore.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvizo.jingitcore.EvvizoCore;

/**
 * This class is used to verify the device connectivity to the network
 */
public final class Connectivity {

    private ConnectivityManager mManager;
    private boolean mMobileNetworkConnected = false;
    private boolean mWifiNetworkConnected = false;
    private boolean mWiMaxNetworkConnected = false;
    private boolean mIsNetAvailable = false;
    private Context mContext;

    /**
     * Private; only isConnected() creates instances, one per call.
     */
    private Connectivity(final Context aContext) {
        this.mContext = aContext;

        mManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        Connectivity connectivity = new Connectivity(EvvizoCore.getInstance().getContext());

        connectivity.mIsNetAvailable = false;
        connectivity.mMobileNetworkConnected = false;
        connectivity.mWifiNetworkConnected = false;
        connectivity.mWiMaxNetworkConnected = false;

        // Without a ConnectivityManager the method skips every check and reports false.
        if (null != connectivity.mManager) {

            final NetworkInfo mobileNetworkInfo = connectivity.mManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            final NetworkInfo wifiNetworkInfo = connectivity.mManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo wiMaxNetworkInfo = connectivity.mManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

            // A type counts only when its NetworkInfo exists, is available and is connected or
            // connecting, so a Wi-Fi link that is still connecting already yields true.
            if (null != mobileNetworkInfo && mobileNetworkInfo.isAvailable()) {
                connectivity.mMobileNetworkConnected = mobileNetworkInfo.isConnectedOrConnecting();
            }
            if (null != wifiNetworkInfo && wifiNetworkInfo.isAvailable()) {
                connectivity.mWifiNetworkConnected = wifiNetworkInfo.isConnectedOrConnecting();
            }
            if (null != wiMaxNetworkInfo && wiMaxNetworkInfo.isAvailable()) {
                connectivity.mWiMaxNetworkConnected = wiMaxNetworkInfo.isConnectedOrConnecting();
            }

            // True if any one of the three types qualifies; a device on mobile data alone still
            // returns true.
            connectivity.mIsNetAvailable = (connectivity.mMobileNetworkConnected || connectivity.mWifiNetworkConnected || connectivity.mWiMaxNetworkConnected);
        }

        return connectivity.mIsNetAvailable;
    }
}
