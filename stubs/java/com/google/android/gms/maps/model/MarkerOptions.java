/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): a marker's
 * place and icon, as given. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public LatLng position;
    public BitmapDescriptor icon;

    public MarkerOptions position(final LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(final BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
