/*
 * Shows the user's outstanding offers in a two-tab pager: reserved offers on the first tab and
 * pending offers on the second. When the view is created with no data or after a pause, it
 * requests the offer list with a location future. hydrateOffersList then fetches each offer and
 * sorts it by state into temporary lists, waiting on a latch for up to 60 seconds before swapping
 * those lists into the fields. Next it resolves every payout's asset catalog, waiting on a second
 * latch, and displayOffersList pushes the lists to the tab fragments on the UI thread. The
 * goToScanOnLoad flag is shared by setGoToScanOnLoad and the load callbacks, and opens the receipt
 * scan once loading ends.
 */
package com.evvizo.mobile.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.MoneyAssetCatalog;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.EvvizoOfferList;
import com.evvizo.jingitcore.model.engagement.EvvizoRetailerList;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.dialog.edustep.ViewOffersEdustepDialog;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.location.LocationAwareFragment;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.subview.NotificationView;
import com.evvizo.mobile.util.CameraUtil;
import com.evvizo.mobile.util.MultiPayoutUtil;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This fragment will contain the offers that the user has outstanding.
 */
public class ShoppingList extends LocationAwareFragment
{
    /**
     * Tag passed to every Crashlytics log call in this class.
     */
    static final String LOGTAG = ShoppingList.class.getSimpleName();

    /**
     * Both URLs are copied from the offer list in the load callback; setGoToScanOnLoad treats both
     * being non-null as the sign that the page has loaded.
     */
    String offerSubmitUrl;
    String receiptSubmitUrl;

    /**
     * Stays null until the first load starts, and onCreateView treats either list being null as a
     * cue to load. hydrateOffersList later replaces the list object instead of filling it in
     * place.
     */
    ArrayList<MultiPayoutUtil.DisplayData> pendingOffers = null;
    ArrayList<MultiPayoutUtil.DisplayData> reservedOffers = null;
    /**
     * Holds offers in a state other than RESERVED or PENDING whose reservationUrl is null or the
     * literal string "null". Their payouts are resolved with the rest, but displayOffersList puts
     * them on neither tab.
     */
    ArrayList<MultiPayoutUtil.DisplayData> noReservationOffers = new ArrayList<>();

    // if true, go to scan receipt page once the data is loaded.
    boolean goToScanOnLoad = false;
    /**
     * Set by onPause and cleared when the offer list arrives, so coming back to this fragment
     * reloads the offers.
     */
    boolean mNeedsRefresh = false;

    private LinearLayout spinnerContainer;
    private TextView txtMessageTitle;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AppPreferences appPreferences;
    private NotificationView notificationView;
    /**
     * Created in onCreate, before onCreateView attaches it to the pager. It uses the child
     * fragment manager, so the tab fragments are owned by this fragment.
     */
    ShoppingListPagerAdapter shoppingListAdapter;

    // When set, the edustep dialog is suppressed the next time the view is created.
    private boolean mSkipNextEdustepDialog = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_shoppinglist, container, false);

        notificationView = (NotificationView) rootView.findViewById(R.id.notification_view);
        this.spinnerContainer = (LinearLayout) rootView.findViewById(R.id.spinner_container);
        this.txtMessageTitle = (TextView) rootView.findViewById(R.id.message_title);
        this.viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        this.tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Tab order must match the adapter, where position 0 is reserved and 1 is pending;
        // onActivityResult relies on this when it selects index 1.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_reserved));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_pending));

        // The two listeners keep tabs and pager in step both ways: tapping a tab moves the pager,
        // and swiping selects the matching tab.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.setAdapter(shoppingListAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        SessionDataManager.initiateFlurry(getActivity());

        appPreferences = AppPreferences.getAppPreferences();

        // Display the pre-offer edustep dialog, unless it is suppressed or we are
        // going straight to the receipt scan.
        if (appPreferences.getShowPreOfferEdustep() && !mSkipNextEdustepDialog && savedInstanceState == null && !goToScanOnLoad) {
            ViewOffersEdustepDialog offerDialog = new ViewOffersEdustepDialog(this.getActivity());
            offerDialog.show();
        }
        else {
            // The skip flag works once: it is reset here whichever condition kept the dialog from
            // showing, so only the next onCreateView is affected.
            mSkipNextEdustepDialog = false;
        }

        // Load the offers if we have none yet or they need a refresh.
        if (this.pendingOffers == null || this.reservedOffers == null || mNeedsRefresh) {
            // The spinner and loading message stay up until displayOffersList or the no-offers
            // branch below hides the spinner.
            this.spinnerContainer.setVisibility(View.VISIBLE);
            txtMessageTitle.setText(this.getString(R.string.message_loading_offers));
            txtMessageTitle.setTextColor(this.getResources().getColor(R.color.evvizo_dark_gray));
            txtMessageTitle.setVisibility(View.VISIBLE);

            // Empty lists are put in place at once, so the tabs and onActivityResult have lists to
            // work on before hydration swaps in the loaded ones.
            if (this.pendingOffers == null) { this.pendingOffers = new ArrayList<>(); }
            if (this.reservedOffers == null) { this.reservedOffers = new ArrayList<>(); }

            // The location is passed on as a future and not waited on here; the offer list request
            // receives it.
            final Future<Location> location = mLocationProvider.getLocation();

            // More than 60 seconds since the last offer list load expires the session's cached
            // offer data before the new request; for example, 45 seconds keeps it and 90 seconds
            // expires it.
            boolean forceLocationFetch =
                    SessionDataManager.getInstance().getSecondsSinceLastOfferListLoadTime() > 60;

            if (forceLocationFetch) {
                SessionDataManager.getInstance().expireOfferData();
            }

            // The retailer future is not part of this request group; it goes to hydrateOffersList,
            // where it is added as an optional request.
            final FutureWebResult<EvvizoRetailerList> retailersFuture = SessionDataManager.getInstance().getRetailers();

            final FutureWebResult<EvvizoOfferList> offerListFuture =
                    SessionDataManager.getInstance().getOfferList(location);

            // The offer list is the only request in this group; onFailure hands any error reasons
            // to displayError.
            WebGroupHandler webGroupHandler = new WebGroupHandler();
            webGroupHandler.addRequiredWebRequest(offerListFuture);
            webGroupHandler.commit(new WebGroupCallback() {
                @Override
                public void onSuccess() {
                    // The callback can arrive after the fragment has been detached, when
                    // getActivity() is null; the UI is then left untouched.
                    if (getActivity() != null) {
                        EvvizoOfferList offerList = null;
                        try {
                            offerList = offerListFuture.get();
                        } catch (InterruptedException e) {
                            CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "Interrupted while waiting for the offers", e);
                        } catch (ExecutionException e) {
                            CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "ExecutionException while waiting for offers", e);
                        }
                        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Request for offers succeeded");
                        receiptSubmitUrl = offerList.getReceiptSubmittalUrl();
                        offerSubmitUrl =   offerList.getOfferRedemptionUrl();
                        // Clearing the flag here means a later onCreateView with no onPause in
                        // between will not reload.
                        mNeedsRefresh = false;

                        // With entries, hydration takes over the spinner and any pending scan.
                        // Without entries, both tabs show their sorry state and this branch
                        // handles the scan and hides the spinner itself.
                        if (offerList.getOfferEntries().size() > 0) {
                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Hydrating list");
                            hydrateOffersList(offerList, retailersFuture);
                        }
                        else {
                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Setting text to indicate no offers available");
                            shoppingListAdapter.getFragment(ShoppingListTab.ShoppingListTabType.RESERVED_TAB).showSorry();
                            shoppingListAdapter.getFragment(ShoppingListTab.ShoppingListTabType.PENDING_TAB).showSorry();
                            // A pending scan request still runs when there are no offers, and the
                            // flag is cleared so it runs only once.
                            if (goToScanOnLoad) {
                                goToScanOnLoad = false;
                                openScanReceipt();
                            }
                            spinnerContainer.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onFailure(List<FutureWebResult.ErrorReason> errorReasons) {
                    displayError(errorReasons);
                }

                @Override
                public void onFinish() {

                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the location library for a fresh location update each time the fragment resumes.
        LocationLibrary.forceLocationUpdate(getActivity());
        FlurryAgent.logEvent(EvvizoApplication.getContext().getString(R.string.flurry_tab_shopping_list));
    }

    @Override
    public final void setUpActionBarForFragment(ActionBarActivity parent, EvvizoNavBar toolbar)
    {
        // The toolbar title is a fixed string and is not taken from resources.
        toolbar.showMenuButton();
        toolbar.setTitle("Shopping List");
    }

    /**
     * Force a refresh of the data the next time the view is created.
     */
    @Override
    public void onPause() {
        super.onPause();

        mNeedsRefresh = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the Flurry session that onCreateView starts.
        SessionDataManager.killFlurry(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here because onCreate runs before onCreateView, which sets it on
        // the pager.
        this.shoppingListAdapter = new ShoppingListPagerAdapter(this.getChildFragmentManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only result code 100 is handled; its extras must carry a "successoffers" list of
        // EvvizoOffer.
        super.onActivityResult(requestCode, resultCode, intent);
        // Move the successfully submitted offers from reserved to pending.
        if (resultCode == 100) {
            //retrieve the offers that were submitted successfully
            Bundle bundleFromMultiOfErr = intent.getExtras();
            ArrayList<EvvizoOffer> successOffers = (ArrayList<EvvizoOffer>) bundleFromMultiOfErr.get("successoffers");

            // Each submitted offer is matched against reserved entries by offer id, and every
            // match gets the returned offer. The last match is then moved to pending. Removal
            // happens after the inner loop, so the reserved list is never changed while it is
            // being iterated.
            for (EvvizoOffer successOffer : successOffers) {
                MultiPayoutUtil.DisplayData theOne = null;
                for (MultiPayoutUtil.DisplayData dd : reservedOffers) {
                    if (dd.getOffer().offerDetails.id == successOffer.offerDetails.id) {
                        theOne = dd;
                        dd.setOffer(successOffer);
                    }
                }

                if (theOne != null) {
                    reservedOffers.remove(theOne);
                    pendingOffers.add(theOne);
                }
            }

            // Pushes the updated lists to both tabs, then selects index 1, the pending tab, where
            // the moved offers now sit.
            displayOffersList();
            tabLayout.getTabAt(1).select();
        }
    }

    /**
     * Opens the "Scan Receipt" activity.  If there is no back-facing camera, show an alert.
     */
    public final void openScanReceipt() {
        // Request code 0 is used. The result comes back to onActivityResult, which checks only the
        // result code.
        if (CameraUtil.hasBackFacingCamera()) {
            startActivityForResult(ReceiptScan.newIntent(getActivity()), 0);
        }
        else {
            CameraUtil.showNoBackCameraError(getActivity());
        }
    }

    /*
     * retrieves the details for each offer and starts to fill the page
    */
    private void hydrateOffersList(
            final EvvizoOfferList offerList,
            final FutureWebResult<EvvizoRetailerList> retailersFuture) {
        final ArrayList<EvvizoOffer> loadedOffers = new ArrayList<>();

        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Hydrating offers list");

        // The caller hydrates only when there are entries, but a count of zero is still handled:
        // it honours a pending scan and shows the current lists.
        int offerCount = offerList.getOfferEntries().size();
        // There are no offers.
        if (offerCount == 0) {
            if (getActivity() != null) {
                if (goToScanOnLoad) {
                    goToScanOnLoad = false;
                    openScanReceipt();
                }

                displayOffersList();
            }
            return;
        }

        // Offers are sorted into temporary lists, and the fields are replaced in one step after
        // loading, so the tabs never read half-filled lists.
        final ArrayList<MultiPayoutUtil.DisplayData> tmpReservedOffers = new ArrayList<>();

        final ArrayList<MultiPayoutUtil.DisplayData> tmpPendingOffers = new ArrayList<>();

        final ArrayList<MultiPayoutUtil.DisplayData> tmpNoReservationOffers = new ArrayList<>();

        // Sized to the number of entries and counted down once for each offer that loads. For
        // example, with 3 entries and one failed get the count stays at 1, and the waiting thread
        // goes on only after its 60 second timeout.
        final CountDownLatch offerCounter = new CountDownLatch(offerCount);

        // A fresh location future goes with the offer list to getOffers, which returns the
        // per-offer futures used below.
        final Future<Location> location = mLocationProvider.getLocation();

        final List<FutureWebResult<EvvizoOffer>> futureOffers =
                SessionDataManager.getInstance().getOffers(offerList, location);

        WebGroupHandler eventHandler = new WebGroupHandler();

        // All the offers are required to be successful together
        eventHandler.addAllRequiredWebRequest(futureOffers);
        // The retailer list may fail and be ok.
        eventHandler.addOptionalWebRequest(retailersFuture);

        eventHandler.commit(new WebGroupCallback() {
            @Override
            public void onSuccess() {
                // This should fail fast if we successfully loaded them.
                if (retailersFuture.isDone() && retailersFuture.wasSuccessful()) {
                    try {
                        final EvvizoRetailerList retailers = retailersFuture.get();

                        if (retailers != null) {
                            // Icon preloading runs on a pooled thread so image fetches do not hold
                            // up sorting. For each offer it waits on that offer's future, then
                            // fetches the icon of each retailer id from
                            // EvvizoOffer.getRetailerIds() through the image cache.
                            ThreadHelper.runOnPooledThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Go through the offers and pre-load the retailer icons
                                    for (FutureWebResult<EvvizoOffer> futureOffer : futureOffers) {
                                        try {
                                            futureOffer.get();
                                        } catch (InterruptedException | ExecutionException e) {
                                            // The future offer should have already succeeded.  This is likely a
                                            // coding bug.  Just ignore though
                                        }

                                        for (Integer retailerId : EvvizoOffer.getRetailerIds()) {
                                            ImageCacheSingleton.getImage(retailers.get(retailerId.intValue()).iconUrl);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // The retailer future should have already succeeded.  This is likely a
                        // coding bug.  Just ignore though.
                    }
                }

                // Sort the loaded offers by state.
                for (FutureWebResult<EvvizoOffer> futureOffer : futureOffers) {
                    try {
                        EvvizoOffer offer = futureOffer.get();
                        MultiPayoutUtil.DisplayData dd = new MultiPayoutUtil.DisplayData();
                        dd.setOffer(offer);
                        loadedOffers.add(offer);

                        // RESERVED goes to the reserved tab and PENDING to the pending tab. Any
                        // other state goes to the no-reservation list only when reservationUrl is
                        // null or "null", and is otherwise dropped. Every case still counts down
                        // the latch.
                        switch (offer.offerDetails.state) {
                            case "RESERVED": tmpReservedOffers.add(dd); break;
                            case "PENDING":  tmpPendingOffers.add(dd);  break;
                            default:
                                if (offer.reservationUrl == null || offer.reservationUrl.equals("null")){
                                    tmpNoReservationOffers.add(dd);
                                }
                                break;
                        }

                        // The count drops only after the offer has been sorted, so when the latch
                        // reaches zero every loaded offer is already in a temporary list.
                        offerCounter.countDown();

                        if (offerCounter.getCount() > 0) {
                            String waitingMessage = "Not finished loading offers. Waiting on: " + offerCounter.getCount() + " offers";
                        }
                    } catch (InterruptedException e) {
                        // A failed get skips countDown, which leaves the latch above zero until
                        // the timeout.
                        CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "InterruptedException while getting an offer", e);
                    } catch (ExecutionException e) {
                        CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "ExecutionException while getting an offer", e);
                    }
                }
            }

            @Override
            public void onFailure(List<FutureWebResult.ErrorReason> errorReasons) {
                displayError(errorReasons);
            }

            @Override
            public void onFinish() {

            }
        });

        // Transition when all orders complete or 60s timeout
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a pooled thread. await returns when the latch reaches zero or after
                    // 60 seconds, whichever comes first; its return value is ignored, and the
                    // remaining count is checked next.
                    offerCounter.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "Offer counter interrupted during await().", e);
                    // An interrupt is rethrown, so no lists are swapped in and the spinner stays
                    // visible.
                    throw new RuntimeException(e);
                }

                if (offerCounter.getCount() > 0) {
                    CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, offerCounter.getCount() + " orders were not loaded due to timeout.");
                }

                // The lists are swapped in even after a timeout, so only offers that loaded in
                // time are shown. The fields are assigned on this pooled thread before the UI work
                // is posted.
                reservedOffers = tmpReservedOffers;
                pendingOffers = tmpPendingOffers;
                noReservationOffers = tmpNoReservationOffers;

                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The combined list covers all three groups, so payouts for no-reservation
                        // offers are resolved too.
                        final List<MultiPayoutUtil.DisplayData> allOffers = new ArrayList<>();

                        allOffers.addAll(reservedOffers);
                        allOffers.addAll(pendingOffers);
                        allOffers.addAll(noReservationOffers);

                        // The sum of payouts across offers. It is zero when no offer has payouts;
                        // the latch below then starts open and the wait returns at once.
                        int assetCatalogCount = 0;

                        for (MultiPayoutUtil.DisplayData offer : allOffers) {
                            assetCatalogCount += offer.getOffer().getPayouts().size();
                        }

                        // Sized to the total payouts over all offers: offers with 1 and 3 payouts
                        // give a latch of 4. Each asset catalog lookup counts down once it
                        // finishes, whether it succeeds or fails.
                        final CountDownLatch assetCatalogCounter = new CountDownLatch(assetCatalogCount);

                        for (MultiPayoutUtil.DisplayData offer : allOffers) {
                            for (final Money payout : offer.getOffer().getPayouts()) {
                                // Each payout gets a PayoutData that is added to the offer's
                                // display data before its catalog resolves; the callback fills in
                                // the catalog later.
                                final MultiPayoutUtil.PayoutData payoutData = new MultiPayoutUtil.PayoutData();

                                payoutData.setPayout(payout);
                                offer.getPayouts().add(payoutData);

                                // Each lookup's callback counts the latch down exactly once, on
                                // success or failure, so failures cannot leave the wait hanging.
                                WebAPICommunicator.getInstance().resolveAssetCatalogReference(payout.getAssetCatalogReference(),
                                        MoneyAssetCatalog.class,
                                        new WebCallback<MoneyAssetCatalog>() {
                                            @Override
                                            public void onSuccess(MoneyAssetCatalog result) {
                                                payoutData.setPayoutAssetCatalog(result);
                                                assetCatalogCounter.countDown();
                                            }

                                            @Override
                                            public void onFailure(FutureWebResult.ErrorReason reason, String errorContent) {
                                                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Error while retrieving asset catalog. Reason: " + reason);
                                                assetCatalogCounter.countDown();
                                            }
                                        });
                            }
                        }

                        // The wait moves to a pooled thread so the UI thread is not blocked. It
                        // goes on once all catalogs resolve or after 60 seconds; an interrupt is
                        // logged and loading continues.
                        ThreadHelper.runOnPooledThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    assetCatalogCounter.await(60, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "Interrupted while waiting for asset catalog references to load.", e);
                                }

                                ThreadHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Final UI step, done only while the fragment is attached.
                                        // It opens a pending scan or else calls getOfferListEvent,
                                        // then shows the tabs and hides the spinner.
                                        if (getActivity() != null) {
                                            if (goToScanOnLoad) {
                                                goToScanOnLoad = false;
                                                openScanReceipt();
                                            }
                                            else {
                                                WebAPICommunicator.getInstance().getOfferListEvent();
                                            }

                                            displayOffersList();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Update the offers displayed on the tabs with the reserved and pending offers.
     */
    final void displayOffersList()
    {
        // Posting to the UI thread lets callers on any thread use this method. The fields are read
        // when the runnable runs, so it shows whichever lists are current at that moment.
        ThreadHelper.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                shoppingListAdapter.getFragment(ShoppingListTab.ShoppingListTabType.RESERVED_TAB).setOffers(
                        reservedOffers);
                shoppingListAdapter.getFragment(ShoppingListTab.ShoppingListTabType.PENDING_TAB).setOffers(
                        pendingOffers);

                spinnerContainer.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Set the class level go to scan on load flag that impacts page loading.  If this page is already loaded,
     * go ahead and launch the scan receipt activity now.
     *
     * @param goToScan Launch scan receipt immediately if true, false implies view shopping list
     */
    public final void setGoToScanOnLoad(boolean goToScan) {
        // If the page has loaded (both URLs set) and the fragment is attached, the scan opens at
        // once. Otherwise the flag is stored for the load callbacks to use. Passing false always
        // stores false, which cancels an earlier request.
        if (goToScan && receiptSubmitUrl != null && offerSubmitUrl != null && getActivity() != null) {
            openScanReceipt();
        }
        else {
            goToScanOnLoad = goToScan;
        }
    }

    /**
     * Suppress the edustep dialog the next time the view is created.
     */
    public final void skipNextEduStep() {
        // Read and reset by onCreateView.
        mSkipNextEdustepDialog = true;
    }

    public final NotificationView getNotificationView() { return this.notificationView; }

    final class ShoppingListPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps pager position to the live tab fragment. getItem, instantiateItem and destroyItem
         * keep it current.
         */
        private Map<Integer, ShoppingListTab> shoppingListTabs = new HashMap<>();

        public ShoppingListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ShoppingListTab shoppingListTab;
            // Position 0 is the reserved tab and any other position is the pending tab, matching
            // the count of 2.
            if (position == 0) {
                shoppingListTab = new ShoppingListTab();
                shoppingListTab = ShoppingListTab.newInstance(ShoppingListTab.ShoppingListTabType.RESERVED_TAB);
            } else {
                shoppingListTab = new ShoppingListTab();
                shoppingListTab = ShoppingListTab.newInstance(ShoppingListTab.ShoppingListTabType.PENDING_TAB);
            }
            shoppingListTabs.put(position, shoppingListTab);
            return shoppingListTab;
        }

        @Override
        public int getCount() {
            // The reserved and the pending tab.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass can return a fragment that the fragment manager restored without
            // calling getItem, so recording it here keeps the map right after state restore.
            ShoppingListTab fragment = (ShoppingListTab) super.instantiateItem(container, position);
            shoppingListTabs.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // After removal, getFragment yields null for this position until the page is created
            // again.
            shoppingListTabs.remove(position);
        }

        public ShoppingListTab getFragment(ShoppingListTab.ShoppingListTabType position) {
            ShoppingListTab tab;
            // Maps the tab type to position 0 or 1; any other type throws.
            if (position == ShoppingListTab.ShoppingListTabType.RESERVED_TAB) {
                tab = shoppingListTabs.get(0);
            } else if (position == ShoppingListTab.ShoppingListTabType.PENDING_TAB) {
                tab = shoppingListTabs.get(1);
            } else {
                throw new UnsupportedOperationException("Only pending and reserved tabs are supported");
            }
            return tab;
        }
    }
}
