/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): a camera move,
 * its target and zoom level. Only the members that the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    public final LatLng target;
    public final float zoom;

    CameraUpdate(final LatLng target, final float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
