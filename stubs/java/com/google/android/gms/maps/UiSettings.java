/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): the map's
 * controls settings, kept and not drawn. Only the members that the app calls.
 */
package com.google.android.gms.maps;

public class UiSettings {

    public boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(final boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
