/*
 * Builds the detail panel for one engagement: the constructor inflates the layout, fills the
 * header image, title and description, starts loading payout circles, and for check-in engagements
 * sets up the map and range check. Payout circles load in the background: one asset-catalog
 * request per payout fills a holder object and counts down a shared latch, and a pooled thread
 * waits on that latch before switching to the UI thread to add the circles. The range section
 * picks the nearest location, draws a marker on it, and enables the begin button only when the
 * device is within the check-in radius plus its reported accuracy. The embedded MapView is created
 * and resumed in the constructor and paused and destroyed when the view leaves the window, after
 * which range updates are skipped.
 */
package com.evvizo.mobile.subview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.InvalidLocationException;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.MoneyAssetCatalog;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoLocation;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.LocationMap;
import com.evvizo.mobile.display.DisplayUtils;
import com.evvizo.mobile.view.CustomButton;
import com.evvizo.mobile.view.CustomTextView;
import com.evvizo.mobile.view.PayoutCircleView;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EngagementDetails extends RelativeLayout {
    private static final String LOGTAG = EngagementDetails.class.getSimpleName();

    /**
     * Not final because it is cleared on detach; displayRangeInfo checks it for null before
     * touching the map.
     */
    private MapView mMapView;

    private final NotificationView mNotificationView;
    private final EvvizoEngagement mEngagement;
    private final View mTooFarMessage;
    private final TextView mTooFarMessageText;
    private final TextView mTooFarDistance;
    private final CustomButton mBeginButton;
    private final RelativeLayout mMapTileLayout;
    private final CustomTextView mTapToViewText;

    private final CustomTextView mLocationName;
    private final CustomTextView mLocationAddress1;
    private final CustomTextView mLocationAddress2;
    private final ImageView mNoLocationIcon;
    private final RelativeLayout mMapArrow;

    /**
     * Recomputed on every displayRangeInfo call; true only when the closest location is within its
     * check-in radius plus the current location accuracy.
     */
    private boolean mInRange;
    private final RelativeLayout mPayoutInfoContainer;

    /**
     * The activity must remain this view's context, since displayRangeInfo casts getContext() back
     * to Activity. nextAction is wired to both the play image and the begin button, so either one
     * starts the next step.
     */
    public EngagementDetails(Activity activity,
                             final EvvizoEngagement aEngagement,
                             OnClickListener nextAction) {
        super(activity);

        mEngagement = aEngagement;

    	LayoutInflater inflater = (LayoutInflater) activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(R.layout.engagement_details, this);

    	SmartImageView topImage = (SmartImageView) findViewById(R.id.imageView);

    	mTooFarMessage = findViewById(R.id.tooFarMessageContainer);
    	mTooFarMessageText = (TextView) findViewById(R.id.tooFarMessageText);
    	mTooFarDistance = (TextView) findViewById(R.id.tooFarDistance);

    	ImageView imagePlay = (ImageView) findViewById(R.id.imagePlay);
    	CustomTextView title = (CustomTextView) findViewById(R.id.title);
    	CustomTextView description = (CustomTextView) findViewById(R.id.descriptionTV);
    	mBeginButton = (CustomButton) findViewById(R.id.beginButton);
    	mMapTileLayout = (RelativeLayout) findViewById(R.id.mapLayout);
    	mLocationName = (CustomTextView) findViewById(R.id.customTextView);
    	mLocationAddress1 = (CustomTextView) findViewById(R.id.customTextView2);
    	mLocationAddress2 = (CustomTextView) findViewById(R.id.customTextView3);
    	mTapToViewText = (CustomTextView) findViewById(R.id.tap_to_view_text);
    	mNoLocationIcon = (ImageView) findViewById(R.id.engagement_details_no_location_pin);
    	mPayoutInfoContainer = (RelativeLayout) findViewById(R.id.engagement_details_payouts_container);
    	mNotificationView = (NotificationView) findViewById(R.id.notification_view);

    	// The MapView does not get lifecycle calls on its own; it is created and resumed here,
    	// matched by pause and destroy in onDetachedFromWindow.
    	mMapView = (MapView) view.findViewById(R.id.mapView);
    	mMapView.onCreate(null);
    	mMapView.onResume();

    	mMapArrow = (RelativeLayout) findViewById(R.id.showMoreLocationsLayout);

    	WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // A null URL and the literal text "null" both become an empty URL; the same rule is used
        // for title, description and address lines.
        topImage.setImageUrl(
        		mEngagement.getBackgroundImageUrl() == null ||
        		"null".equalsIgnoreCase(mEngagement.getBackgroundImageUrl()) ? "" :
        			mEngagement.getBackgroundImageUrl());

        // Height keeps a 640:360 ratio to screen width; e.g. a 1080 px wide display gives 1080 *
        // 360 / 640 = 607.5, truncated to 607 px.
        topImage.setLayoutParams(
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                        (int) (display.getWidth() * 360 / 640.)));

        imagePlay.setOnClickListener(nextAction);

        title.setText(mEngagement.getName() == null ||
        		"null".equalsIgnoreCase(mEngagement.getName()) ? "" : mEngagement.getName());
        description.setText(mEngagement.getDescription() == null ||
        		"null".equalsIgnoreCase(mEngagement.getDescription()) ? "" : mEngagement
                        .getDescription());
        // Runs before the check-in branch; circle loading happens in the background and does not
        // hold up the rest of the constructor.
        downloadAndDisplay();

        mBeginButton.setOnClickListener(nextAction);

        // Only check-in engagements show the map, location text and range gating; others keep the
        // play image and have the map area hidden.
        if (aEngagement.isCheckIn()) {
            mBeginButton.setText(getResources().getString(R.string.check_in));
            imagePlay.setVisibility(View.GONE);
            displayRangeInfo(activity);
        } else {
            hideMapDisplay();
        }

    }

   /**
    * Starts one catalog lookup per payout, then waits up to two minutes on a pooled thread for all
    * of them before building circles on the UI thread. The latch count equals the payout count, so
    * each lookup must count down exactly once, on success or failure; with no payouts the count is
    * zero and the wait returns at once.
    */
   private void downloadAndDisplay() {
       final List<PayoutCircleDisplayData> payoutDataList = new ArrayList<PayoutCircleDisplayData>();
       final CountDownLatch countDownLatch = new CountDownLatch(mEngagement.getPayouts().size());
       for (Money payout : mEngagement.getPayouts()) {
           PayoutCircleDisplayData payoutData = new PayoutCircleDisplayData();
           payoutData.payout = payout;
           payoutDataList.add(payoutData);
           getPayoutImage(payoutData, countDownLatch);
       }

       ThreadHelper.runOnPooledThread(new Runnable() {
           @Override
           public void run() {
               try {
                   // A timeout is not treated as an error: circles whose data arrived are drawn
                   // and the rest are skipped by the null checks below.
                   countDownLatch.await(2, TimeUnit.MINUTES);
               } catch (InterruptedException e) {
                   Log.e(LOGTAG, "Interrupted while waiting for payout circles to load.");
               }

               ThreadHelper.runOnUiThread(new Runnable() {
                   @SuppressWarnings("deprecation")
                   @Override
                   public void run() {
                       PayoutCircleView prevPayoutInfo = null;
                       // The view may have been torn down by the time the lookups finish.
                       if (getContext() != null) {

                           // view ids for the payout circles start at 100
                           int viewId = 100;
                           for (PayoutCircleDisplayData displayData : payoutDataList) {
                               // Entries whose lookup failed or had not finished lack an icon or
                               // type text and are left out, so ids and stacking cover only the
                               // circles actually drawn.
                               if (displayData.earnIcon != null
                                       && displayData.payout != null
                                       && displayData.typeText != null) {
                                   PayoutCircleView payoutInfo = new PayoutCircleView(getContext());
                                   // Ids are needed so the next circle can be placed BELOW this
                                   // one; e.g. three drawn payouts get ids 100, 101 and 102 in
                                   // payout order.
                                   payoutInfo.setId(viewId++);
                                   payoutInfo.setData(displayData.earnIcon, displayData.payout,
                                           displayData.typeText);
                                   // Inserted at index 0, so the newest circle comes first in
                                   // child order; with the negative margin, earlier circles draw
                                   // over the top edge of the ones placed under them.
                                   mPayoutInfoContainer.addView(payoutInfo, 0);
                                   if (prevPayoutInfo != null) {
                                       final RelativeLayout.LayoutParams layoutParams;
                                       // Read after addView so the params are the RelativeLayout
                                       // kind the container assigned; each circle after the first
                                       // is anchored below the previous one and pulled up 10 dp to
                                       // overlap it.
                                       layoutParams =
                                               (LayoutParams) payoutInfo.getLayoutParams();
                                       layoutParams.addRule(RelativeLayout.BELOW,
                                               prevPayoutInfo.getId());
                                       layoutParams.topMargin = DisplayUtils
                                               .convertDpToPixel(-10f);
                                       payoutInfo.setLayoutParams(layoutParams);
                                   }
                                   prevPayoutInfo = payoutInfo;
                               }
                           }
                       }
                   }
               });
           }
       });
   }

   /**
    * Asks the web API to resolve this payout's asset catalog. On success a pooled thread reads the
    * icon bitmap and type text into the holder; either outcome counts the latch down once. Returns
    * the same holder it was given.
    */
   private PayoutCircleDisplayData getPayoutImage(final PayoutCircleDisplayData payoutData,
           final CountDownLatch countDownLatch) {
       WebCallback callback = new WebCallback() {
           @Override
           public void onSuccess(Object result) {
               final MoneyAssetCatalog catalog = (MoneyAssetCatalog) result;
               ThreadHelper.runOnPooledThread(new Runnable() {
                   @Override
                   public void run() {
                       payoutData.earnIcon = catalog.getEarnIconBackground().getBitmap();
                       payoutData.typeText = catalog.getTypeText();
                       // Counted down after both fields are set, so the waiter that sees the count
                       // reach zero also sees the filled fields.
                       countDownLatch.countDown();
                   }
               });
           }

           @Override
           public void onFailure(final FutureWebResult.ErrorReason reason, String responseBody) {
               // nothing we can do if the calls fail - we can't draw images we don't have.
               countDownLatch.countDown();
           }
       };

       WebAPICommunicator.getInstance().resolveAssetCatalogReference(
               payoutData.payout.getAssetCatalogReference(), MoneyAssetCatalog.class,
               callback);
       return payoutData;
   }

   /**
    * Holder filled per payout in the background; earnIcon and typeText stay null until the catalog
    * lookup succeeds.
    */
   private class PayoutCircleDisplayData {
        Bitmap earnIcon;

        private Money payout;
        String typeText;
    }

   /**
    * Fills the location section for check-in engagements. With neither the GPS nor the network
    * provider enabled it shows the location-disabled state. Otherwise it marks the nearest
    * location on the map, shows its name and address, and compares the closest location's distance
    * against the check-in radius plus the location accuracy to enable or disable the begin button.
    * An engagement with no locations hides the map section.
    */
   public void displayRangeInfo(Context aContext) {
        if (mMapView != null) {
            // The last known coordinates and accuracy are read from this object for both the map
            // marker and the range check.
            LocationInfo myLocation = new LocationInfo(((Activity) getContext()).getBaseContext());

            LocationManager locationManager = (LocationManager) aContext
                    .getSystemService(Context.LOCATION_SERVICE);

            if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) &&
                    (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER ))){
                notifyLocationServicesDisabled();
            } else {
                try {
                    EvvizoLocation loc = mEngagement.getNearestLocation(
                            myLocation.lastLat, myLocation.lastLong);
                    try {
                        // Maps must be initialized before the camera and marker factories are
                        // used; if Play services are missing, only the map is hidden and the
                        // location text is still filled in.
                        MapsInitializer.initialize(aContext);

                        if (mMapView.getMap() != null) {
                            // add marker
                            mMapView.getMap().getUiSettings().setZoomControlsEnabled(false);
                            LatLng lng = new LatLng(loc.getLatitude(), loc.getLongitude());
                            MarkerOptions markerOpt =
                                    new MarkerOptions().position(lng)
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.geo_tag_near_icon));
                            mMapView.getMap().addMarker(markerOpt);

                            // Zoom level 14, centred on the nearest location.
                            mMapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 14f));
                        }
                    } catch (GooglePlayServicesNotAvailableException e) {
                        final String message = "Encountered an exception while " +
                                "connecting to Google Play services";
                        CrashlyticsHelper.log(android.util.Log.ERROR, LOGTAG, message, e);
                        mMapView.setVisibility(View.GONE);
                    }

                    mLocationName.setText(loc.getName());
                    mLocationName.setVisibility(View.VISIBLE);
                    if (loc.getAddressLine1() != null && !"null".equalsIgnoreCase(loc.getAddressLine1())) {
                    	mLocationAddress1.setText(loc.getAddressLine1());
                    	mLocationAddress1.setVisibility(View.VISIBLE);
                    } else {
                    	mLocationAddress1.setVisibility(View.GONE);
                    }
                    if (loc.getAddressLine2() != null && !"null".equalsIgnoreCase(loc.getAddressLine2())) {
                    	mLocationAddress2.setText(loc.getAddressLine2());
                    	mLocationAddress2.setVisibility(View.VISIBLE);
                    } else {
                    	mLocationAddress2.setVisibility(View.GONE);
                    }

                    // Tapping the tile opens the full map with just this engagement.
                    mMapTileLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<EvvizoEngagement> engagements = new ArrayList<EvvizoEngagement>();
                            engagements.add(mEngagement);
                            getContext().startActivity(LocationMap.newIntent(getContext(), engagements));
                        }
                    });
                    mMapTileLayout.setVisibility(View.VISIBLE);
                    mMapArrow.setVisibility(View.VISIBLE);
                    mTapToViewText.setText(getResources().getString(R.string.tap_to_view_locations));
                    mMapView.setVisibility(View.VISIBLE);
                    mNoLocationIcon.setVisibility(View.INVISIBLE);
                    mTooFarMessage.setVisibility(View.GONE);

                    // A separate search over all locations; it throws InvalidLocationException
                    // when there are none, which lands in the same catch below.
                    EvvizoLocation closestStore = getClosestStoreLocation(myLocation);
                    mInRange = false;
                    // Example: distance 500, radius 100 and accuracy 50 give 500 < 150, which is
                    // false, so the button is disabled and the message shows 500 - 150 = 350 as
                    // the remaining distance.
                    if (closestStore.getDistanceFrom(myLocation.lastLat,
                            myLocation.lastLong) < (closestStore.getCheckInRadius() + myLocation.lastAccuracy)) {
                        mInRange = true;
                    } else {
                        String distanceText = getResources().getString(R.string.distance_text);
                        mTooFarMessageText.setText(distanceText);
                        mTooFarDistance.setVisibility(TextView.VISIBLE);
                        mTooFarDistance.setText(EvvizoLocation
                                .distanceStringInMilesAndFeet(closestStore
                                        .getDistanceFrom(myLocation.lastLat, myLocation.lastLong)
                                        - (closestStore.getCheckInRadius() + myLocation.lastAccuracy)) + " Away");
                    }

                    // Provider state is checked again here; if both providers are off, the
                    // disabled state wins over the range result.
                    if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) &&
                            (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER ))){
                        notifyLocationServicesDisabled();
                    } else if (!mInRange) {
                        mBeginButton.setEnabled(false);
                        mTooFarMessage.setVisibility(View.VISIBLE);
                    } else {
                        mBeginButton.setEnabled(true);
                    }
                } catch (InvalidLocationException ile) {
                    // This engagement has no locations.
                    hideMapDisplay();
                }
            }
        }
    }

    /**
     * Releases the map when the view leaves the window and clears the button listener; setting
     * mMapView to null makes later displayRangeInfo calls do nothing.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mMapView != null) {
            mMapView.onPause();
            mMapView.onDestroy();
            mMapView = null;
        }
        mBeginButton.setOnClickListener(null);

        super.onDetachedFromWindow();
    }

    /**
     * Linear scan that keeps the location with the strictly smallest distance, so the first of
     * equally distant locations wins; an empty list leaves it null and throws.
     */
    private EvvizoLocation getClosestStoreLocation(
            LocationInfo myLocation) throws InvalidLocationException {
        EvvizoLocation closestStore = null;
        for (EvvizoLocation currentLoc : mEngagement.getLocations()) {
            if (closestStore == null) {
                closestStore = currentLoc;
            }
            if (currentLoc.getDistanceFrom(myLocation.lastLat, myLocation.lastLong) <
                    closestStore.getDistanceFrom(myLocation.lastLat, myLocation.lastLong)) {
                closestStore = currentLoc;
            }
        }
        if (closestStore == null)
            throw new InvalidLocationException("No locations found for this engagement");
        return closestStore;
    }

    /**
     * Puts the section into its location-disabled state: map hidden, placeholder pin shown, button
     * disabled and both message texts set to the enable prompt. The tile click is replaced so it
     * shows an error in the notification view instead of opening the map.
     */
    private void notifyLocationServicesDisabled() {
        final String enableLoc = getContext().getString(R.string.enable_location_services);
        final String enableLocExplained = getContext().getString(
                R.string.enable_location_services_explained);
        mMapView.setVisibility(View.GONE);
        mNoLocationIcon.setVisibility(View.VISIBLE);
        mBeginButton.setEnabled(false);
        mTooFarMessage.setVisibility(View.VISIBLE);
        mTooFarMessageText.setText(enableLoc);
        mTooFarDistance.setVisibility(View.GONE);
        mTapToViewText.setText(enableLoc);

        mLocationName.setVisibility(View.INVISIBLE);
        mLocationAddress1.setVisibility(View.INVISIBLE);
        mLocationAddress2.setVisibility(View.INVISIBLE);

        mMapTileLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG,
                        "Map tile layout clicked -- location settings disabled");
                final String sorry = getContext().getString(R.string.sorry_message);
                mNotificationView.showError(sorry, enableLocExplained);
            }
        });
    }

    /**
     * Removes the map tile and arrow from layout, while the location texts become INVISIBLE and
     * keep their space.
     */
    private void hideMapDisplay() {
    	mMapTileLayout.setVisibility(View.GONE);
    	mMapArrow.setVisibility(View.GONE);
    	mLocationName.setVisibility(View.INVISIBLE);
    	mLocationAddress1.setVisibility(View.INVISIBLE);
    	mLocationAddress2.setVisibility(View.INVISIBLE);
    }
}
