/*
 * Builds a map of markers from one of two extra layouts and passes the activity lifecycle on to
 * the MapView. The engagements layout merges the locations of every engagement and takes its title
 * from the first engagement's brand. The offer layout takes its locations list as given and its
 * title from the offer details. The camera centres at zoom 14 on the chosen nearest location. The
 * MapView needs onCreate, onResume, onPause and onDestroy passed on in step with the activity,
 * which the overrides do.
 */
package com.evvizo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoLocation;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.mobile.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the locations of engagements (the check-in map of EngagementDetails) or of an offer (the
 * offer's locations menu) as markers on a map, centred on the nearest one.
 */
public class LocationMap extends EvvizoBaseActivity {

    private static final String LOGTAG = LocationMap.class.getSimpleName();

    private MapView mapView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_map);

        // Either "engagements", or "offer" with "locations", as put by the two newIntent methods.
        Bundle extras = getIntent().getExtras();
        List<EvvizoLocation> locations = new ArrayList<EvvizoLocation>();
        EvvizoLocation nearest = null;
        String title;
        // The extras hold Serializable values, so the list comes back only through an unchecked
        // cast, and the keys must match the ones put by newIntent.
        ArrayList<EvvizoEngagement> engagements = (ArrayList<EvvizoEngagement>) extras.get("engagements");
        if (engagements != null) {
            for (EvvizoEngagement engagement : engagements) {
                locations.addAll(engagement.getLocations());
                // The first engagement with a non-null closest location wins. With engagement A
                // (none) and engagement B (closest X), nearest is X, even though A's locations are
                // added to the map first.
                if (nearest == null) {
                    nearest = engagement._closestLocation;
                }
            }
            title = engagements.get(0).getBrand();
        } else {
            // The offer's locations come sorted nearest first.
            locations = (ArrayList<EvvizoLocation>) extras.get("locations");
            title = ((EvvizoOffer) extras.get("offer")).offerDetails.getBrand();
        }
        // Falls back to the first listed location, which is the nearest in the offer layout; with
        // no locations the camera stays where the map starts.
        if (nearest == null && !locations.isEmpty()) {
            nearest = locations.get(0);
        }
        ((TextView) findViewById(R.id.location_map_title)).setText(title);

        mapView = (MapView) findViewById(R.id.location_map_view);
        // The MapView must get the activity's saved state in onCreate before its map is used.
        mapView.onCreate(savedInstanceState);
        try {
            // Initializing first lets BitmapDescriptorFactory and CameraUpdateFactory be used
            // below; without Play services the catch hides the map instead.
            MapsInitializer.initialize(this);
            // getMap gives null while the map is not available, and then no markers or camera move
            // are applied.
            if (mapView.getMap() != null) {
                for (EvvizoLocation location : locations) {
                    mapView.getMap().addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.geo_tag_near_icon)));
                }
                if (nearest != null) {
                    mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(nearest.getLatitude(), nearest.getLongitude()), 14f));
                }
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Encountered an exception while connecting to Google Play services", e);
            mapView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Paused before the activity and destroyed before it, the reverse of onResume, where the
        // map resumes after the activity.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Shows the locations of the given engagements.
     */
    public static Intent newIntent(Context context, ArrayList<EvvizoEngagement> engagements) {
        Intent intent = new Intent(context, LocationMap.class);
        intent.putExtra("engagements", engagements);
        return intent;
    }

    /**
     * Shows the given locations of an offer, nearest first.
     */
    public static Intent newIntent(Context context, EvvizoOffer offer, ArrayList<EvvizoLocation> locations) {
        Intent intent = new Intent(context, LocationMap.class);
        intent.putExtra("offer", offer);
        intent.putExtra("locations", locations);
        return intent;
    }
}
