/*
 * Opens the Fresh Roast offer, then presses the toolbar's right button to show its store list. It
 * checks that the three stores are ordered by distance from the device. "Show on map" then opens
 * LocationMap, where the test counts the markers and checks the first camera target.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The offer's locations panel lists its stores nearest first and shows them on a map. */
public class OfferLocationsTest extends AppTest {

    @Test
    public void storesAreListedNearestFirstAndShownOnTheMap() {
        final AppHost host = OfferSteps.launch(server);
        final OfferDetails details = OfferSteps.offerFromChannel(host);

        // The right toolbar button opens the list inside the offer's own view, so the list is
        // looked up there.
        host.current().findViewById(R.id.right_button_image).performClick();
        final ListView stores = (ListView) details.getView().findViewById(R.id.menu_list_view);
        // The rows are filled after the click, so the test waits until three are laid out.
        host.until(() -> stores.getChildCount() == 3, 5000);
        final List<String> names = new ArrayList<>();
        // ListView children are only the rows laid out on screen. Reading all of them works here
        // because all three rows are present.
        for (int i = 0; i < stores.getChildCount(); i++) {
            names.add(((TextView) stores.getChildAt(i).findViewById(R.id.txt_retailerName)).getText().toString());
        }
        // The device is in Uptown.
        assertEquals(Arrays.asList("Corner Market Uptown", "Corner Market Downtown", "Lakeside Grocers"), names);

        host.tap("Show on map");
        final LocationMap map = host.until(LocationMap.class, 5000);
        host.find("Fresh Roast");
        // The map's markers and cameraMoves lists record what the screen did, and the assertions
        // read them directly.
        final GoogleMap shown = ((MapView) map.findViewById(R.id.location_map_view)).getMap();
        assertEquals(3, shown.markers.size());
        // The first camera move must target latitude 44.9490, within 1e-9.
        assertEquals(44.9490, shown.cameraMoves.get(0).target.latitude, 1e-9);
    }
}
