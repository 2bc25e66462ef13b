/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): makes the
 * camera moves that the map records. Only the members that the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
