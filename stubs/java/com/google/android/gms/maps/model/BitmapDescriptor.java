/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): names a
 * marker's image by its resource id; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(final int resourceId) {
        this.resourceId = resourceId;
    }
}
