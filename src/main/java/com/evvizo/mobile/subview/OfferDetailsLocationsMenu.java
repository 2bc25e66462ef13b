/*
 * Builds a collapsible panel that lists an offer's store locations, nearest first. The constructor
 * inflates the layout into this view. It measures each location's distance from the last known
 * device position, sorts the offer's list by that distance, and gives a row adapter to the folding
 * view. When the offer has no locations, it lists the offer's retailer names instead and hides the
 * map button. The map button opens a map screen with the same sorted list. Fold animation is
 * passed on to the folding view, which is only set once loadLocationsList has run from the
 * constructor.
 */
package com.evvizo.mobile.subview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.EvvizoLocation;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.EvvizoRetailers;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.EvvizoBaseFragmentActivity;
import com.evvizo.mobile.activity.LocationMap;
import com.evvizo.mobile.view.CustomButton;
import com.evvizo.mobile.view.CustomTextView;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The locations menu on the Offer Details screen.  This consists of a folding panel and a Button
 * that can be collapsed, and a list of items for it's contents.
 */
public final class OfferDetailsLocationsMenu extends RelativeLayout
{

    /**
     * The anonymous class's enclosing class is this class, so the tag resolves to
     * "OfferDetailsLocationsMenu".
     */
    private static final String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    public EvvizoBaseFragmentActivity evvizoMainActivity;
    private FoldingOfferDetailsLocationsView foldingView;
    /**
     * Holds the same list object as offer.offerDetails.locations, not a copy, so the distance
     * writes and the in-place sort below also change the offer's own list.
     */
    ArrayList<EvvizoLocation> offerLocations;
    private Activity activity;

    LocationInfo latestLocation;
    
    View view;
    
    EvvizoOffer offer;
    

    /**
     * Throws UnsupportedOperationException unless the context is a EvvizoBaseFragmentActivity. The
     * fields must be set before loadLocationsList runs, because it reads activity, offerLocations
     * and offer.
     */
    public OfferDetailsLocationsMenu(Context context, EvvizoOffer offer)
    {
        super(context);

        if (context instanceof EvvizoBaseFragmentActivity)
        {
            this.evvizoMainActivity = (EvvizoBaseFragmentActivity)context;

            activity = (Activity) context;
            
            offerLocations = offer.offerDetails.locations;

            this.offer = offer;
        }
        else
        {
            throw new UnsupportedOperationException("Parent context must be an instance of " + EvvizoBaseFragmentActivity.class.getSimpleName());
        }

        loadLocationsList();
    }

    /**
     * @param isOpening -- Whether we're opening or closing the drawer
     * @param fadeAnimator -- When guaranteed synchronous behavior between animators is needed, pass an animator in to use
     *                     that can do it.
     */
    public final void animateFoldWith(boolean isOpening, ValueAnimator fadeAnimator)
    {
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Animating fold for OfferDetailsLocations menu. isOpening? " + isOpening);
        // foldingView is assigned by loadLocationsList during construction, so this relies on the
        // inflated layout containing folding_view_for_locations.
        foldingView.animateFoldWith(isOpening, fadeAnimator);
    }

    private void loadLocationsList()
    {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // With a root given and attachToRoot true, inflate adds the layout's views as children of
        // this menu and returns this menu, so view is the menu itself.
        view = inflater.inflate(R.layout.offer_details_menu_list_of_locations, this, true);

        foldingView = (FoldingOfferDetailsLocationsView) findViewById(R.id.folding_view_for_locations);

        // instantiate lists
        latestLocation = new LocationInfo(activity);

        // Chooses the row source: locations with distances when the offer has any, otherwise only
        // retailer names.
        if (offerLocations.size()>0)
        {

            // calculate business--user distance

            for (int i=0; i<offerLocations.size(); i++)
            {
                EvvizoLocation _retailerLocation = offerLocations.get(i);

                // Location.distanceBetween writes the distance in metres into results[0], so one
                // slot is enough when bearings are not needed.
                float[] results = new float[1];

                // getting latest location coordinate;
                Location.distanceBetween(latestLocation.lastLat, latestLocation.lastLong, _retailerLocation.getLatitude(), _retailerLocation.getLongitude(), results);

                // fixed reference point when running on a device without a known manufacturer
                if (Build.MANUFACTURER.equals("unknown"))
                    Location.distanceBetween(37.332410, 122.030489, _retailerLocation.getLatitude(), _retailerLocation.getLongitude(), results);

                // Stored in metres on the location object; DistanceComparator sorts by it and the
                // row adapter converts it to miles.
                offerLocations.get(i)._distance = results[0];
            }

            // Ascending order, for example 500 m, 120 m and 3000 m become 120, 500, 3000;
            // Collections.sort is stable, so equal distances keep their earlier order.
            Collections.sort(offerLocations, new DistanceComparator()); // sort arrylist by distance

            LocationListAdapterForLocations locationsAdapter = new LocationListAdapterForLocations(activity, offerLocations);

            foldingView.setMenuAdapter(locationsAdapter);
        }
        else
        {
            LocationListAdapterForRetailers locationsAdapter = new LocationListAdapterForRetailers(activity, offer.offerDetails.retailers);
            foldingView.setMenuAdapter(locationsAdapter);
        }

        CustomButton button = (CustomButton)findViewById(R.id.offer_details_menu_show_locations_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the fields when clicked, so the map gets the distance-sorted list.
                loadMap(offer, offerLocations);
            }
        });

        // With no locations the retailer list is still shown, but there is nothing to put on a
        // map, so the button is removed from the layout.
        if(offerLocations.size() <= 0)
        {
            button.setVisibility(View.GONE);
        }
    }

    public final void loadMap(EvvizoOffer offerParcelable, ArrayList<EvvizoLocation> arrayLocations)
    {

        activity.startActivity(LocationMap.newIntent(activity, offerParcelable, arrayLocations));
    }

    /**
     * Raw Comparator: any element that is not an EvvizoLocation throws ClassCastException on the
     * cast.
     */
    public final class DistanceComparator implements Comparator
    {

        @Override
        public final int compare(Object o1, Object o2)
        {
            EvvizoLocation _EvvizoLocation1 = (EvvizoLocation) o1;
            EvvizoLocation _EvvizoLocation2 = (EvvizoLocation) o2;

            if (_EvvizoLocation1._distance < _EvvizoLocation2._distance)
                return -1;
            else if (_EvvizoLocation1._distance > _EvvizoLocation2._distance)
                return 1;
            return 0;
        }
    }

    /**
     * Shows one row per retailer with only its name; the address, distance and unit views of the
     * shared row layout are hidden.
     */
    public final class LocationListAdapterForRetailers extends BaseAdapter
    {

        ArrayList<EvvizoRetailers> retailers;

        public LocationListAdapterForRetailers(Context context, ArrayList<EvvizoRetailers> retailers)
        {
            this.context = context;
            this.retailers = retailers;
            this.locationInfo = new LocationInfo(context);
        }

        @Override
        public final int getCount()
        {
            return retailers.size();
        }

        @Override
        public final Object getItem(int position)
        {
            return new Object();
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused as is; a new one is inflated with attachToRoot false
            // because the list attaches it itself.
            View view = null;
            if (convertView != null)
            {
                view = convertView;
            } else
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.custom_dropdown_list_item, parent, false);
            }

            EvvizoRetailers _bizLocation = retailers.get(position);
            CustomTextView txt_bizName = (CustomTextView) view.findViewById(R.id.txt_retailerName);
            txt_bizName.setText(_bizLocation.name);

            CustomTextView txt_bizAddress = (CustomTextView) view.findViewById(R.id.txt_retailerAddress);
            // Hidden on every bind, because a recycled row is only reused and never inflated again
            // here.
            txt_bizAddress.setVisibility(View.GONE);
            CustomTextView txt_distance = (CustomTextView) view.findViewById(R.id.txt_retailerDistance);
            txt_distance.setVisibility(View.GONE);
            CustomTextView txt_measurement = (CustomTextView) view.findViewById(R.id.txt_measurement);
            txt_measurement.setVisibility(View.GONE);

            return view;
        }

        Context context;
        LocationInfo locationInfo;

    }  // end inner LocationListAdapter Class

    /**
     * Shows one row per location with name, address and distance in miles, in the order of the
     * list it was given.
     */
    public final class LocationListAdapterForLocations extends BaseAdapter
    {

        ArrayList<EvvizoLocation> locations;

        public LocationListAdapterForLocations(Context context, ArrayList<EvvizoLocation> locations)
        {
            this.context = context;
            this.locations = locations;
            this.locationInfo = new LocationInfo(context);
        }

        @Override
        public final int getCount()
        {
            return locations.size();
        }

        @Override
        public final Object getItem(int position)
        {
            return new Object();
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            if (convertView != null)
            {
                view = convertView;
            } else
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.custom_dropdown_list_item, parent, false);
            }

            EvvizoLocation _bizLocation = locations.get(position);

            CustomTextView txt_bizName = (CustomTextView) view.findViewById(R.id.txt_retailerName);
            txt_bizName.setText(_bizLocation.getName());

            CustomTextView txt_bizAddress = (CustomTextView) view.findViewById(R.id.txt_retailerAddress);
            // Joined as "line1 city, state postal", for example "1 Main St Springfield, IL 62701".
            txt_bizAddress.setText(_bizLocation.getAddressLine1() + " " + _bizLocation.getAddressCity() + ", "
                    + _bizLocation.getAddressState() + " " + _bizLocation.getAddressPostalCode());

            // distance in miles
            CustomTextView txt_distance = (CustomTextView) view.findViewById(R.id.txt_retailerDistance);
            // Metres times 0.000621371 gives miles, rounded to one decimal: 1609 m gives 0.9998,
            // shown as "1.0"; 250 m gives 0.155, shown as "0.2". String.format uses the default
            // locale, so the decimal separator can be a comma.
            txt_distance.setText(String.format("%.1f", _bizLocation._distance * 0.000621371));

            CustomTextView txt_measurement = (CustomTextView) view.findViewById(R.id.txt_measurement);

            // Typefaces are set again on every bind, recycled rows included.
            txt_bizName.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
            txt_bizAddress.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
            txt_distance.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
            txt_measurement.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

            // Logs the raw distance in metres for each row drawn.
            Log.i("Location Object ", locations.get(position)._distance + "");
            return view;
        }

        Context context;
        LocationInfo locationInfo;

    }  // end inner LocationListAdapter Class

}
