package com.evvizo.mobile.subview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.LocationMap;
import com.evvizo.mobile.activity.PlayEngagementTest;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A check-in shows its nearest store on the map; Check In works only within the store's reach. */
public class CheckInTest extends AppTest {

    @Test
    public void nearestStoreIsOnTheMapAndCheckInIsOpenWithinItsReach() {
        // The device stands 100 m from the Uptown store; Downtown is the engagement's first location.
        AppHost.locate(44.9499, -93.298, 20);
        final AppHost host = PlayEngagementTest.openEngagement(server, "Check in at Corner Market", "Check In");
        host.find("Corner Market Uptown");
        final MarkerOptions marker = ((MapView) host.current().findViewById(R.id.mapView)).getMap().markers.get(0);
        assertEquals(44.949, marker.position.latitude, 1e-9);
        assertTrue(host.find("Check In").isEnabled());

        host.current().findViewById(R.id.mapLayout).performClick();
        final LocationMap map = host.until(LocationMap.class, 5000);
        assertEquals(2, ((MapView) map.findViewById(R.id.location_map_view)).getMap().markers.size());
    }

    @Test
    public void fartherThanRadiusPlusAccuracyShowsTheDistanceInstead() {
        // 1968 m east of Downtown: 1798 m beyond its 150 m radius and the fix's 20 m accuracy.
        AppHost.locate(44.9778, -93.24, 20);
        final AppHost host = PlayEngagementTest.openEngagement(server, "Check in at Corner Market", "Check In");
        host.find(RuntimeEnvironment.getApplication().getString(R.string.distance_text));
        assertFalse(host.find("Check In").isEnabled());
        host.find("1.1 Miles Away");
    }
}
