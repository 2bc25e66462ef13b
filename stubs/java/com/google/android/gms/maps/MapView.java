/*
 * Plain stand-in for the Google Maps renderer (a renderer that cannot be had here): a plain view
 * in one solid colour that draws no map; its GoogleMap records the markers and camera moves.
 * Only the members that the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    /** The placeholder's colour, a pale green that tells the map's place apart from the page. */
    private static final int PLACEHOLDER_COLOR = 0xFFCFDCC4;

    private final GoogleMap map = new GoogleMap();

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(PLACEHOLDER_COLOR);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(final Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
