/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): a point in
 * degrees. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
