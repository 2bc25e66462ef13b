/*
 * Lists the retailers where the user can redeem reserved offers against a receipt file, then hands
 * the chosen retailer to SelectOffers. On a pooled thread it waits for the offer list, then
 * requests each offer plus an optional retailer list that supplies icons, all grouped in a
 * WebGroupHandler. When the group succeeds, it keeps only RESERVED offers, collects their distinct
 * retailers and fills the ListView through RetailersListAdapter. A result code of 100 from
 * SelectOffers is passed back up to this activity's caller, and the activity closes.
 */
package com.evvizo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.EvvizoOfferList;
import com.evvizo.jingitcore.model.engagement.EvvizoRetailerList;
import com.evvizo.jingitcore.model.engagement.EvvizoRetailers;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.dialog.edustep.RetailerSelectEdustepDialog;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.location.ActivityObserverSet;
import com.evvizo.mobile.location.DefaultAndroidLocationProvider;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.subview.NotificationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Retailers extends EvvizoBaseActivity {
    static final String LOGTAG = Retailers.class.getSimpleName();

    /**
     * Holds only offers whose state is RESERVED; it stays null until the web group succeeds and is
     * passed whole to SelectOffers.
     */
    ArrayList<EvvizoOffer> offers;
    /**
     * Holds distinct retailers in order of first appearance; a list row's position indexes
     * straight into it when a row is clicked.
     */
    List<EvvizoRetailers> retailers;
    /**
     * Both URLs are copied from the offer list in onSuccess and forwarded unchanged to
     * SelectOffers.
     */
    String receiptSubmitUrl;
    String offerSubmitUrl;

    ListView lstRetailers;

    private EvvizoNavBar navBarTop;
    private NotificationView notificationView;

    DefaultAndroidLocationProvider locationProvider;
    /**
     * Relays the activity's create, start and stop calls to the location provider added as its
     * observer.
     */
    private ActivityObserverSet locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retailers);

        lstRetailers = (ListView) findViewById(R.id.lstRetailers_retailers);
        this.navBarTop = (EvvizoNavBar) findViewById(R.id.retailers_navbar);

        // Adds the provider as an observer only the first time, so onCreateObserved below always
        // has an observer to notify.
        if(this.locationHelper == null) {
            this.locationHelper = new ActivityObserverSet();
            this.locationProvider = DefaultAndroidLocationProvider.getInstance();
            this.locationHelper.addObserver(this.locationProvider);
        }
        this.locationHelper.onCreateObserved();

        this.notificationView = (NotificationView) this.findViewById(R.id.notifier_retailers);

        // Gathers the required and optional requests so a single callback decides success or
        // failure for the whole group.
        final WebGroupHandler handler = new WebGroupHandler();
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public final void run() {
                // The location stays an unresolved Future here and is passed to both getOfferList
                // and getOffers.
                Future<Location> loc = locationProvider.getLocation();

                final FutureWebResult<EvvizoOfferList> futureOfferList = SessionDataManager.getInstance().getOfferList(loc);
                handler.addRequiredWebRequest(futureOfferList);

                EvvizoOfferList offerList = null;
                try {
                    // Blocks this pooled thread, not the UI thread; if get throws, offerList stays
                    // null and the failure branch below runs.
                    offerList = futureOfferList.get();
                } catch (InterruptedException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "InterruptedException while waiting for offerList", e);
                } catch (ExecutionException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "ExecutionException while waiting for offerList", e);
                }

                if(offerList == null) {
                    // On this path onFailure shows the offer list's own error reason rather than
                    // the errors argument, and closing the error finishes the activity.
                    handler.commitFailure(new WebGroupCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(List<FutureWebResult.ErrorReason> errors) {
                            EvvizoBaseActivity.displayError(Retailers.this, Arrays.asList(futureOfferList.getErrorReason()), new Runnable() {
                                @Override
                                public void run() {
                                    Retailers.this.finish();
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                        }
                    });

                } else {
                    final EvvizoOfferList finalOfferList = offerList;

                    // One retailer-list request plus one request per entry in the offer list.
                    final FutureWebResult<EvvizoRetailerList> futureRetailers = SessionDataManager.getInstance().getRetailers();
                    final List<FutureWebResult<EvvizoOffer>> futureOffers = SessionDataManager.getInstance().getOffers(finalOfferList, loc);

                    // Marked optional, so a failed retailer list still lets the group succeed;
                    // rows then show no icon.
                    handler.addOptionalWebRequest(futureRetailers);
                    // Every single offer request is required, so any failed offer sends the group
                    // to onFailure.
                    handler.addAllRequiredWebRequest(futureOffers);
                    handler.commit(new WebGroupCallback() {
                        @Override
                        public void onSuccess() {
                            ArrayList<EvvizoOffer> tmpOffers = new ArrayList<EvvizoOffer>();
                            for(FutureWebResult<EvvizoOffer> f : futureOffers) {
                                EvvizoOffer o;
                                try {
                                    // Null offers and offers in any state other than RESERVED are
                                    // dropped, and an offer whose get throws is logged and
                                    // skipped.
                                    o = f.get();
                                    if(o != null) {
                                        // Putting the literal first means a null state gives false
                                        // instead of throwing.
                                        if("RESERVED".equals(o.offerDetails.state)) {
                                            tmpOffers.add(o);
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "InterruptedException while waiting for offer", e);
                                } catch (ExecutionException e) {
                                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "ExecutionException while waiting for offer", e);
                                }
                            }
                            Retailers.this.offers = tmpOffers;
                            Retailers.this.receiptSubmitUrl = finalOfferList.getReceiptSubmittalUrl();
                            Retailers.this.offerSubmitUrl = finalOfferList.getOfferRedemptionUrl();
                            // Rebuilt from scratch on each success, so retailers from earlier
                            // loads do not pile up.
                            Retailers.this.retailers = new ArrayList<EvvizoRetailers>();
                            // Collect the set of distinct retailers.
                            for (EvvizoOffer o : Retailers.this.offers) {
                                for (EvvizoRetailers r : o.offerDetails.retailers) {
                                    // should_add becomes true when the id is already in the list,
                                    // and only retailers with no match get added. For example,
                                    // offers with retailer ids 1,2 and 2,3 give the list 1,2,3.
                                    Boolean should_add = false;

                                    for (EvvizoRetailers ar : Retailers.this.retailers) {
                                        if (r.id == ar.id) {
                                            should_add = true;
                                            break;
                                        }
                                    }

                                    if (!should_add) {
                                        Retailers.this.retailers.add(r);
                                    }
                                }
                            }

                            // Display list
                            EvvizoRetailerList retailerListForIcons = null;
                            try {
                                // Stays null if the optional request failed, and the adapter then
                                // skips icons for every row.
                                retailerListForIcons = futureRetailers.get();
                            } catch (InterruptedException e) {
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "InterruptedException while waiting for retailer list", e);
                            } catch (ExecutionException e) {
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "ExecutionException while waiting for retailer list", e);
                            }
                            lstRetailers.setAdapter(new RetailersListAdapter(Retailers.this, Retailers.this.retailers, retailerListForIcons));

                            lstRetailers.setOnItemClickListener(new ListView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                    // Disable list to prevent two clicks
                                    Retailers.this.lstRetailers.setEnabled(false);

                                    // The list is disabled by the click and re-enabled in
                                    // onResume, which runs when SelectOffers returns.
                                    Bundle extras = Retailers.this.getIntent().getExtras();
                                    // Request code 0; the retailer id comes from the same list the
                                    // adapter draws, so row position and retailer always match.
                                    Retailers.this.startActivityForResult(
                                            SelectOffers.newIntent(Retailers.this, Retailers.this.offers, Retailers.this.retailers.get(position).id,
                                                    Retailers.this.receiptSubmitUrl, (File) extras.get("filename"), Retailers.this.offerSubmitUrl), 0);
                                }
                            });
                        }

                        @Override
                        public void onFailure(List<FutureWebResult.ErrorReason> error) {
                            EvvizoBaseActivity.displayError(Retailers.this, error, new Runnable() {
                                @Override
                                public void run() {
                                    Retailers.this.finish();
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                }

            }
        });

        // The tutorial dialog opens at once, while the offers load in the background.
        AppPreferences preferences = AppPreferences.getAppPreferences();
        if (preferences.getShowRetailerSelectEdustep()) {

            new RetailerSelectEdustepDialog(this).show();
        }

        this.setSupportActionBar(this.navBarTop);
        this.getSupportActionBar().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Undoes the setEnabled(false) from a row click so the list works again after coming back.
        this.lstRetailers.setEnabled(true);
        this.unblockDisplay();

        FlurryAgent.logEvent(this.getString(R.string.event_retailers));
    }

    @Override
    protected void onStart() {
        super.onStart();

        SessionDataManager.initiateFlurry(this);

        // Keeps location observation matched to the visible lifetime, and onStop below stops it.
        this.locationHelper.onStartObserved();
    }

    @Override
    protected void onStop() {
        super.onStop();

        SessionDataManager.killFlurry(this);

        this.locationHelper.onStopObserved();
    }

    /**
     * The file travels as the "filename" extra, which onItemClick reads back and forwards to
     * SelectOffers.
     */
    public static Intent newIntent(Context context, File file) {
        Intent i = new Intent(context, Retailers.class);
        i.putExtra("filename", file);
        return i;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 100 from SelectOffers ends this screen: its "successoffers" list is passed
        // upward under the same key and code. Any other result leaves the user on the retailer
        // list.
        if(resultCode == 100){

            Bundle b = data.getExtras();
            ArrayList<EvvizoOffer> successOffers = (ArrayList<EvvizoOffer>) b.get("successoffers");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("successoffers", successOffers);

            // Return (JFO) complete
            setResult(100, returnIntent);
            finish();
        }
    }

    /**
     * Draws one row per distinct retailer with its name and, when the optional retailer list is
     * present, an icon loaded through the image cache.
     */
    public final class RetailersListAdapter extends BaseAdapter {
        Context context;
        /**
         * This is the activity's list object itself, so the count and the click positions use the
         * same data.
         */
        List<EvvizoRetailers> retailers;

        EvvizoRetailerList retailerListForIcons;

        public RetailersListAdapter(Context context, List<EvvizoRetailers> retailers, EvvizoRetailerList retailerListForIcons) {
            this.context = context;
            this.retailers = retailers;
            this.retailerListForIcons = retailerListForIcons;
        }

        public int getCount() {
            return this.retailers.size();
        }

        public Object getItem(int position) {
            return this.retailers.get(position);
        }

        public long getItemId(int position) {
            // Uses the position as the id, since rows are only looked up by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old icon, which is why both branches below clear it.
            if (convertView == null) {
                // Inflates only when no recycled row is offered; passing false leaves adding the
                // row to the parent up to the ListView.
                convertView = LayoutInflater.from(this.context).inflate(R.layout.evvizo_retailer_list_item, parent, false);
            }

            final EvvizoRetailers retailer = this.retailers.get(position);

            TextView txtBrand = (TextView) convertView.findViewById(R.id.text_retailers_brand);
            txtBrand.setText(retailer.name);

            final ImageView retailerIcon = (ImageView) convertView.findViewById(R.id.img_retailers_brand);
            // The tag records which retailer this row shows now, so a late image callback can
            // check it is still current.
            retailerIcon.setTag(retailer);

            // The retailer list is an optional request and may be missing
            if(this.retailerListForIcons != null && this.retailerListForIcons.get(retailer.id).iconUrl != null) {
                // Cache-able Web image request
                retailerIcon.setImageBitmap(null);
                // The icon loads asynchronously and is looked up by retailer id in the retailer
                // list. Clearing the icon first stops a recycled row from showing the previous
                // retailer's icon while it waits.
                ImageCacheSingleton.getImage(this.retailerListForIcons.get(retailer.id).iconUrl, new ImageCacheSingleton.OnCompleteListener() {
                    @Override
                    public void onComplete(Bitmap image) {
                        // Uses reference equality: if the row was recycled for another retailer
                        // before the image arrived, the tag differs and the bitmap is dropped.
                        if (retailerIcon.getTag() == retailer) {
                            retailerIcon.setImageBitmap(image);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // On failure the row keeps the blank icon set before the request.
                        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to load retailer icon for retailer \"" + retailer.name + "\"");
                    }
                });
            } else {
                // Clear old retailer icons
                retailerIcon.setImageBitmap(null);
            }


            // The typeface is set on every bind, so recycled and new rows look the same.
            txtBrand.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

            return convertView;
        }

    }
}
