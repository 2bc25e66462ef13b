/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): the map a
 * MapView hands out; it keeps the markers added and the camera moves, in order, and draws nothing.
 * Only the members that the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public final List<CameraUpdate> cameraMoves = new ArrayList<CameraUpdate>();
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(final MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(final CameraUpdate update) {
        cameraMoves.add(update);
    }
}
