/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): initialising
 * is accepted and does nothing. Only the members that the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(final Context context) throws GooglePlayServicesNotAvailableException {
    }
}
