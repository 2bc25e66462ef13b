/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): makes the
 * marker images, by resource id. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(final int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
