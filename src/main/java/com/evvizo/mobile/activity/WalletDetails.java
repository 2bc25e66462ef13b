package com.evvizo.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.AssetCatalogReference;
import com.evvizo.jingitcore.assets.WalletAssetCatalog;
import com.evvizo.jingitcore.assets.WalletCapabilityGroupAssetCatalog;
import com.evvizo.jingitcore.assets.WalletItemAssetCatalog;
import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.model.wallet.WalletCapability;
import com.evvizo.jingitcore.model.wallet.WalletCapabilityGroup;
import com.evvizo.jingitcore.model.wallet.WalletCapabilityGroupMetadata;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.model.wallet.WalletList;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.assets.DefaultCardImageAssetVariant;
import com.evvizo.mobile.assets.WalletCapabilityPlaceholder;
import com.evvizo.mobile.dialog.edustep.LinkACHEdustepDialog;
import com.evvizo.mobile.display.DisplayUtils;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.subview.HeroGridView;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.view.CustomButton;
import com.evvizo.mobile.view.CustomTextView;
import com.evvizo.mobile.view.WalletListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The fields below act as a cache: setUpActionBarForFragment reuses them only while all are set
 * and the session still reports the wallet data as current.
 */
public class WalletDetails extends DataDownloadingFragment {

    /**
     * Package-visible so WalletCapabilityTileClickListener logs under the same tag.
     */
    static final String LOGTAG = WalletDetails.class.getSimpleName();

    /**
     * Loaded in the background from the session's wallet list in downloadAndDisplay.
     */
    Wallet wallet;
    /**
     * Read from the fragment arguments written by getNewFragment and used to pick this wallet out
     * of the session's wallet list.
     */
    private String walletId;
    /**
     * The flattened rows in display order; assigned only when the download group succeeds, so a
     * failed reload leaves the previous list in place.
     */
    private List<DisplayableData> displayData;
    /**
     * Wallet-level catalog that supplies the disclaimer copy and the logo and hero image futures.
     */
    private WalletAssetCatalog assetCatalog;

    private HeroGridView heroGridView;
    private TextView disclaimerText;
    private ProgressBar progress;
    private EvvizoNavBar navbar;

    /**
     * Assigned only for non-primary wallets; display() treats a null value or a primary wallet as
     * having no hero image.
     */
    private FutureWebResult<Bitmap> walletHeroFutureBitmap;
    private FutureWebResult<Bitmap> walletLogoFutureBitmap;
    /**
     * Cleared by the first display() so the header fade-in runs only on the first display, or
     * later when the hero image was still loading.
     */
    private boolean mIsFirstDisplay = true;

    /**
     * Inflates the Fragment's view and looks up its subviews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wallet_detail, container, false);

        // The "walletId" key must match the one written in getNewFragment.
        walletId = (String) getArguments().getSerializable("walletId");
        // The nav bar is looked up in the hosting activity rather than in this fragment's own
        // view, so the buttons and title set here change the activity's toolbar.
        navbar = (EvvizoNavBar) getActivity().findViewById(R.id.toolbar);
        heroGridView = (HeroGridView) v.findViewById(R.id.herogv);
        disclaimerText = (TextView) v.findViewById(R.id.item_disclaimer);
        progress = (ProgressBar) v.findViewById(R.id.progress_circular);

        ((GridView) heroGridView.getList()).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        return v;
    }

    /**
     * Makes the grid header visible first so the fade_in_slow animation has something to show.
     */
    public final void showHeaderWithAnimation(Activity aActivity) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(aActivity, R.anim.fade_in_slow);
        heroGridView.getHeader().setVisibility(View.VISIBLE);
        heroGridView.getHeader().startAnimation(fadeInAnimation);
    }

    /**
     * Layout and populate the view of the Fragment for each of the assets requested.
     */
    public final void display() {
        // display() can be reached from download callbacks after the fragment has been detached;
        // with no activity there is nothing to draw into.
        if (getActivity() == null) {
            return;
        }

        /*
         * Show the edit button when the wallet has items whose visibility can be changed.
         */
        if(wallet.hasItemsWithVisibilityCapability() && isAdded()) {
            navbar.setRightButtonImage(R.drawable.global_button_edit);
            // Tapping edit opens WalletManageFragment with a one-element list holding only this
            // wallet.
            navbar.setOnClickListener(3, new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    List<Wallet> wallets = new ArrayList<Wallet>();
                    wallets.add(wallet);
                    WalletManageFragment fragment = WalletManageFragment.getNewFragment(wallets);
                    Context context = WalletDetails.this.getActivity();
                    if (context instanceof EvvizoMainActivity) {
                        ((EvvizoMainActivity) context).loadWalletScreen(fragment);
                    }
                }
            });
        }

        // Copied before mIsFirstDisplay is cleared below, because the hero callback runs later,
        // after layout, and must still see whether this call was the first display.
        final boolean isFirstDisplay = mIsFirstDisplay;

        // The "balanceCheckLanguage" copy fills the disclaimer; a missing or empty value hides it.
        setDisclaimerText(assetCatalog.getCopyAsset("balanceCheckLanguage"));

        // Only non-primary wallets show a logo in the title; while the bitmap is loading the title
        // image is cleared, and once it arrives it is set if the fragment is still added.
        if (!wallet.isPrimaryWallet()) {
            walletLogoFutureBitmap.getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback() {
                @Override
                public final void doWhenReady(Object result) {
                    Bitmap logo = (Bitmap) result;
                    if (isAdded()) {
                        navbar.setTitleImage(logo);
                    }
                }

                @Override
                public final void doIfWaiting() {
                    if (isAdded()) {
                        navbar.setTitleImage(null);
                    }
                }
            });
        }

        // A fresh adapter is built on each display from the current displayData, so invisible
        // items are filtered again every time.
        WalletItemListAdapter listAdapter = new WalletItemListAdapter(displayData);
        heroGridView.getList().setAdapter(listAdapter);
        // Hero image handling is deferred until heroGridView has performed layout.
        ThreadHelper.runAfterLayoutPerformed(heroGridView, new Runnable() {
           @Override
           public final void run() {
               // No hero future, or a primary wallet, means the hero area is hidden and no image
               // is requested.
               if (walletHeroFutureBitmap == null || wallet.isPrimaryWallet()) {
                   heroGridView.updateBitmapVisibility(false);
                   return;
               }
               walletHeroFutureBitmap.getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback() {
                   // Starts as isFirstDisplay; doIfWaiting sets it to true, so a hero that was
                   // still downloading fades in when it arrives even on a later display.
                   boolean doAnimation;
                   {
                       doAnimation = isFirstDisplay;
                   }

                   @Override
                   public final void doWhenReady(Object result) {
                       Bitmap heroImage = (Bitmap) result;
                       // Checked again because the wallet field can be replaced by a reload
                       // between the request and this callback.
                       if (wallet.isPrimaryWallet()) {
                           return;
                       }
                       heroGridView.setHeroImageBitmap(heroImage);
                       heroGridView.updateBitmapVisibility(true);
                       if (doAnimation && WalletDetails.this.getActivity() != null) {
                           showHeaderWithAnimation(WalletDetails.this.getActivity());
                       }
                   }
                   @Override
                   public final void doIfWaiting() {
                       // The hero area stays hidden until the bitmap is ready.
                       doAnimation = true;
                       heroGridView.updateBitmapVisibility(false);
                   }
               });
           }
       });
        mIsFirstDisplay = false;

        // Only the first item that has a link-account capability is used: it replaces the nav
        // bar's right button (including the edit button set above) with an add button, and the
        // loop stops there.
        for (WalletItem item : wallet.getItems()) {
            WalletCapability linkCapability = item.getLinkAccountCapability();
            if (linkCapability == null) {
                continue;
            }

            // The link-account education dialog is shown once; clearing the preference stops it
            // from appearing on later displays.
            if (AppPreferences.getAppPreferences().getShowLinkAchEdustep()) {
                LinkACHEdustepDialog linkEdustep = new LinkACHEdustepDialog(getActivity());
                linkEdustep.show();
                AppPreferences.getAppPreferences().setShowLinkAchEdustep(false);
            }

            navbar.setRightButtonImage(R.drawable.global_button_add);
            navbar.setOnClickListener(3, new View.OnClickListener() {
                public final void onClick(View v) {
                    // Request code 1 is the same one the link row uses; onActivityResult reloads
                    // when the form returns RESULT_OK.
                    Intent nextScreen = NativeDynamicFormActivity.newIntent(getActivity(), linkCapability.getEndpoint());
                    startActivityForResult(nextScreen, 1);
                }
            });
            break;
        }

        // The spinner shown by downloadAndDisplay is hidden only once the whole display pass has
        // run.
        progress.setVisibility(View.GONE);
    }

    @Override
    public final void displayError(List<FutureWebResult.ErrorReason> reasons) {
        // No activity means the fragment is detached, so neither the spinner nor the error display
        // is touched.
        if (getActivity() == null) {
            return;
        }
        progress.setVisibility(View.GONE);
        super.displayError(reasons);
    }

    @Override
    public final void setUpActionBarForFragment(ActionBarActivity activity, EvvizoNavBar actionBar) {
        // Every cached piece must be present and the session must still report the wallet data as
        // current; any missing piece triggers a full reload instead of a redraw.
        boolean hasValidData = wallet != null
                && displayData != null
                && assetCatalog != null
                && walletHeroFutureBitmap != null
                && walletLogoFutureBitmap != null
                && SessionDataManager.getInstance().isWalletDataCurrent(wallet);
        if (!hasValidData) {
            // A generic title is shown while the wallet is loading.
            navbar.setTitle(R.string.label_my_wallet);
            downloadAndDisplay();
        } else {
            display();
        }
    }

    /**
     * Null or empty text hides the disclaimer view rather than leaving an empty line.
     */
    private void setDisclaimerText(String disclaimer) {
        if (disclaimer != null && !disclaimer.isEmpty()) {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(disclaimer);
        } else {
            disclaimerText.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves asynchronously each of the asset references associated with the Wallet.
     * Uses callbacks to ensure that display is not triggered until all of the resources have been downloaded.
     */
    private void downloadAndDisplay() {
        // Collects the required and optional web requests of this load; commit or commitFailure
        // later drives the callbacks defined below.
        final WebGroupHandler webHandler = new WebGroupHandler();
        // The UI is put into a loading state first: spinner shown, list emptied, hero, title logo
        // and disclaimer hidden, so stale content is not shown during the reload.
        progress.setVisibility(View.VISIBLE);
        heroGridView.getList().setAdapter(null);
        heroGridView.updateBitmapVisibility(false);
        if (navbar.hasVisibleTitleImage() && isAdded()) {
            navbar.setTitleImage(null);
        }
        setDisclaimerText(null);
        // The work runs on a pooled thread because each future's get() blocks until its download
        // finishes.
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public final void run() {
                // Looked up into a local so that a failed lookup leaves it null and takes the error
                // path, while pending UI callbacks keep reading the current wallet.
                Wallet loadedWallet = null;
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Downloading display data");
                final List<DisplayableData> displayItems = new ArrayList<>();
                List<DisplayItemData> itemsOnly = new ArrayList<DisplayItemData>();
                List<DisplayCapabilityData> capsOnly = new ArrayList<DisplayCapabilityData>();
                List<DisplayCapabilityGroupHeaderData> capGroupHeadersOnly = new ArrayList<DisplayCapabilityGroupHeaderData>();

                // The wallet list is registered as required so that its failure makes the whole
                // group fail.
                final FutureWebResult<WalletList> futureWalletList = SessionDataManager.getInstance().getWallets();
                webHandler.addRequiredWebRequest(futureWalletList);

                // wait for the wallet list and pick out this fragment's wallet
                try {
                    // A null list, an interrupted wait or a failed request all leave loadedWallet
                    // null and take the error path below.
                    if (futureWalletList.get() != null) {
                        loadedWallet = futureWalletList.get().getWallet(walletId);
                    }
                } catch (InterruptedException e) {
                    loadedWallet = null;
                } catch (ExecutionException e) {
                    loadedWallet = null;
                }
                // The fragment is popped from the back stack if still added, and the wallet list's
                // own error reason is passed to displayError.
                if (loadedWallet == null) {
                    ThreadHelper.runOnUiThread(new Runnable() {
                        public final void run() {
                            if (isAdded()) {
                                ((EvvizoMainActivity) getActivity()).onBackPressedForce();
                            }
                            displayError(Arrays.asList(new FutureWebResult.ErrorReason[] {
                                    futureWalletList.getErrorReason() }));
                        }
                    });
                    return;
                }

                // Published only after a successful lookup, so the UI never sees a null wallet
                // from this path.
                wallet = loadedWallet;

                try {
                    // Blocks until balances are loaded; an interruption is ignored and the load
                    // continues with whatever balances are present.
                    wallet.waitForBalances();
                } catch (InterruptedException e) {
                   // do nothing
                }

                // Non-primary wallets get a spacer row first, padding the grid so the hero header
                // has room to animate in.
                if (!wallet.isPrimaryWallet()) {
                    displayItems.add(new DisplaySpacerData());
                }

                // Example order for one inline item with a grid group of three transfers: spacer
                // (non-primary only), item, group header, pair (cap 1 and 2), pair (cap 3 only).
                for (WalletItem item : wallet.getItems()) {
                    DisplayItemData mItem = new DisplayItemData();
                    mItem.item = item;
                    displayItems.add(mItem);
                    itemsOnly.add(mItem);

                    // Items that don't show capabilities inline contribute only their own row;
                    // their capabilities are reached by tapping the item instead.
                    if (!item.displayCapabilitiesInline()) {
                        continue;
                    }

                    List<WalletCapabilityGroup> capabilityGroups = item.getCapabilityGroups();
                    for (WalletCapabilityGroup group : capabilityGroups) {
                        //Create a list of transfer capabilities and the first link account capability in this group
                        List<DisplayCapabilityData> tCaps = new ArrayList<DisplayCapabilityData>();
                        // Only the first link-account capability of a group is kept; a transfer
                        // capability is never also taken as the link because of the else-if.
                        DisplayLinkCapabilityData linkCap = null;
                        for (WalletCapability capability : group.getCapabilities()) {
                            if (capability.isTransfer()) {
                                DisplayCapabilityData mCap = new DisplayCapabilityData();
                                mCap.capability = capability;
                                mCap.walletItem = item;
                                tCaps.add(mCap);
                            }
                            else if (capability.isLinkAccount() && linkCap == null) {
                                linkCap = new DisplayLinkCapabilityData();
                                linkCap.capability = capability;
                            }
                        }

                        //Don't display the header for empty groups
                        if (tCaps.isEmpty() && linkCap == null) {
                            // A group with neither transfers nor a link adds nothing, not even a
                            // header.
                            continue;
                        }

                        // The header goes into the display list before its capabilities and into
                        // capGroupHeadersOnly so its catalog is fetched later.
                        DisplayCapabilityGroupHeaderData h = new DisplayCapabilityGroupHeaderData();
                        h.capabilityGroup = group;
                        displayItems.add(h);
                        capGroupHeadersOnly.add(h);

                        //If the group contains transfer capabilities show them, otherwise show the link capability
                        if (!tCaps.isEmpty()) {
                            //Display the capabilities in the group
                            if (group.getGroupMetadata() != null
                                    && group.getGroupMetadata().getLayoutStyle() == WalletCapabilityGroupMetadata.GroupLayoutStyle.GRID) {
                                // Transfers are paired two per row: five capabilities give the
                                // pairs (1,2), (3,4) and (5, none), three rows in all.
                                List<DisplayCapabilityDataPair> capPairs = new ArrayList<DisplayCapabilityDataPair>();
                                for (int i=0; i<tCaps.size(); i+=2) {
                                    DisplayCapabilityDataPair pair = new DisplayCapabilityDataPair();
                                    pair.leftCapability = tCaps.get(i);
                                    // An odd last capability leaves rightCapability null; the tile
                                    // holder then hides its second tile.
                                    if (i+1 < tCaps.size()) {
                                        pair.rightCapability = tCaps.get(i + 1);
                                    }
                                    capPairs.add(pair);
                                }
                                displayItems.addAll(capPairs);
                            }
                            else { //any other layout style is shown as a list
                                // Each transfer becomes its own full-width row.
                                displayItems.addAll(tCaps);
                            }

                            // Both layouts share the same DisplayCapabilityData objects, so
                            // filling catalogs and images through capsOnly later also fills the
                            // grid pairs.
                            capsOnly.addAll(tCaps);
                        }
                        else if (linkCap != null){
                            // The link row is shown only when the group has no transfer
                            // capabilities.
                            displayItems.add(linkCap);
                        }

                    }
                }

                /*
                 * Download all of the asset catalogs and their referenced images.
                 * We ensure that a callback will be called only once the required data has been downloaded.
                 */
                @SuppressWarnings("unchecked")
                FutureWebResult<WalletAssetCatalog> futureWalletCatalog = ((FutureWebResult<WalletAssetCatalog>) WebAPICommunicator.getInstance().resolveAssetCatalogReference(wallet.getAssetCatalogReference(), WalletAssetCatalog.class, null));
                // The wallet catalog is required: its failure fails the whole display.
                webHandler.addRequiredWebRequest(futureWalletCatalog);

                List<FutureWebResult<WalletItemAssetCatalog>> futureItemAssetCatalogs =
                        new ArrayList<FutureWebResult<WalletItemAssetCatalog>>();
                // Items with an equal catalog reference share one future, so three items that use
                // two distinct references cause two requests; equality follows
                // AssetCatalogReference's equals and hashCode as HashMap keys.
                Map<AssetCatalogReference, FutureWebResult<WalletItemAssetCatalog>> assetCatalogReferences =
                        new HashMap<AssetCatalogReference, FutureWebResult<WalletItemAssetCatalog>>();
                for (DisplayItemData mItem : itemsOnly) {
                    if (assetCatalogReferences.containsKey(mItem.item.getAssetCatalogReference())) {
                        mItem.futureAssetCatalog = assetCatalogReferences.get(mItem.item.getAssetCatalogReference());
                    }
                    else {
                        @SuppressWarnings("unchecked")
                        FutureWebResult<WalletItemAssetCatalog> f = (FutureWebResult<WalletItemAssetCatalog>)
                                WebAPICommunicator.getInstance().resolveAssetCatalogReference(mItem.item.getAssetCatalogReference(), WalletItemAssetCatalog.class, null);
                        mItem.futureAssetCatalog = f;
                        futureItemAssetCatalogs.add(f);
                        assetCatalogReferences.put(mItem.item.getAssetCatalogReference(), f);
                    }
                }
                // Only the de-duplicated futures are registered, each one once.
                webHandler.addAllRequiredWebRequest(futureItemAssetCatalogs);

                List<FutureWebResult<WalletItemAssetCatalog>> futureCapabilityAssetCatalogs =
                        new ArrayList<FutureWebResult<WalletItemAssetCatalog>>();
                // Capability catalogs are requested once per capability, with no de-duplication.
                for (DisplayCapabilityData mCap : capsOnly) {
                    @SuppressWarnings("unchecked")
                    FutureWebResult<WalletItemAssetCatalog> f = (FutureWebResult<WalletItemAssetCatalog>)
                            WebAPICommunicator.getInstance().resolveAssetCatalogReference(mCap.capability.getAssetCatalogReference(), WalletItemAssetCatalog.class, null);
                    mCap.futureAssetCatalog = f;
                    futureCapabilityAssetCatalogs.add(f);
                }
                // These are registered as optional rather than required; the capability views fall
                // back to placeholder names and images when their catalog is null.
                webHandler.addAllOptionalWebRequest(futureCapabilityAssetCatalogs);

                List<FutureWebResult<WalletCapabilityGroupAssetCatalog>> futureCapabilityGroupAssetCatalogs =
                        new ArrayList<FutureWebResult<WalletCapabilityGroupAssetCatalog>>();
                for (DisplayCapabilityGroupHeaderData mCapGroup : capGroupHeadersOnly) {
                    // A group without metadata has no catalog reference, so its header keeps a
                    // null future and later a null catalog, which gives it a null title.
                    if (mCapGroup.capabilityGroup.getGroupMetadata() == null) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    FutureWebResult<WalletCapabilityGroupAssetCatalog> f = (FutureWebResult<WalletCapabilityGroupAssetCatalog>)
                            WebAPICommunicator.getInstance().resolveAssetCatalogReference(mCapGroup.capabilityGroup.getGroupMetadata().getAssetCatalogReference(), WalletCapabilityGroupAssetCatalog.class, null);
                    mCapGroup.futureAssetCatalog = f;
                    futureCapabilityGroupAssetCatalogs.add(f);
                }
                webHandler.addAllRequiredWebRequest(futureCapabilityGroupAssetCatalogs);


                // onSuccess publishes the collected rows and draws them; onFailure routes the
                // reasons to displayError.
                WebGroupCallback callbacks = new WebGroupCallback() {
                    @Override
                    public final void onSuccess() {
                        // displayData is replaced only here, so the adapter never sees a
                        // half-built list.
                        displayData = displayItems;
                        display();
                    }

                    @Override
                    public final void onFailure(final List<FutureWebResult.ErrorReason> reasons) {
                        displayError(reasons);
                    }

                    @Override
                    public final void onFinish() {
                        //This line intentionally left blank
                    }
                };

                // The blocking gets run in order: wallet catalog, item catalogs, capability
                // catalogs, then group catalogs; an interruption or failure in any of them commits
                // the group as failed.
                try {
                    assetCatalog = futureWalletCatalog.get();
                    // The logo future is taken for every wallet, while the hero future is taken
                    // only for non-primary wallets, matching what display() uses.
                    walletLogoFutureBitmap = assetCatalog.getWalletLogoImage("retina").getFutureBitmap();
                    if (!wallet.isPrimaryWallet()) {
                        walletHeroFutureBitmap = assetCatalog.getWalletHeroImage("retina").getFutureBitmap();
                    }
                    for (DisplayItemData mItem : itemsOnly) {
                        // Items that share a catalog future call get() on the same future and
                        // receive the same catalog.
                        mItem.assetCatalog = mItem.futureAssetCatalog.get();
                        if (mItem.assetCatalog != null) {
                            // With no catalog the cardLogo future stays null.
                            mItem.cardLogo = mItem.assetCatalog.getWalletItemImage("retina").getFutureBitmap();
                        }
                    }
                    for (DisplayCapabilityData mCap : capsOnly) {
                        mCap.assetCatalog = mCap.futureAssetCatalog.get();
                        if (mCap.assetCatalog != null) {
                            // Two images are taken per capability: the card image (with the
                            // default card variant) feeds grid tiles and the item image feeds list
                            // rows.
                            mCap.itemCardImage = mCap.assetCatalog.getWalletItemCardImage("retina", new DefaultCardImageAssetVariant()).getFutureBitmap();
                            mCap.itemImage = mCap.assetCatalog.getWalletItemImage("retina").getFutureBitmap();
                        }
                    }
                    for (DisplayCapabilityGroupHeaderData mCapGroupHeader : capGroupHeadersOnly) {
                        // A header whose group had no metadata gets a null catalog instead of a
                        // get() on a missing future.
                        mCapGroupHeader.assetCatalog = mCapGroupHeader.futureAssetCatalog != null ? mCapGroupHeader.futureAssetCatalog.get() : null;
                    }

                    // Committed only after every catalog and image future has been assigned, so
                    // the success callback sees fully populated rows.
                    webHandler.commit(callbacks);
                }
                catch (InterruptedException e) {
                    // An interrupted wait is reported through the same failure callback as a
                    // failed request.
                    webHandler.commitFailure(callbacks);
                }
                catch (ExecutionException e) {
                    webHandler.commitFailure(callbacks);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from any request code expires the session's wallet data and reloads, which
        // makes the next lookup fetch the wallet afresh.
        if (resultCode == Activity.RESULT_OK) {
            SessionDataManager.getInstance().expireWalletData();
            downloadAndDisplay();
        }
    }

    /**
     * Static factory method for creating a new WalletDetails Fragment for the wallet in question.
     * @param walletId The id of the Wallet which should be displayed in the new Fragment.
     * @return A new Fragment.
     */
    public static WalletDetails getNewFragment(final String walletId) {
        // The id travels in the arguments bundle so onCreateView can read it back.
        WalletDetails fragment = new WalletDetails();

        Bundle bundle = new Bundle();
        bundle.putSerializable("walletId", walletId);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Custom WalletItem item adapter. Ensures that WalletItem items are displayed correctly.
     */
    private final class WalletItemListAdapter extends BaseAdapter {

        /**
         * The adapter's own filtered copy, separate from the fragment's displayData field of the
         * same name.
         */
        private List<DisplayableData> displayData = new ArrayList<DisplayableData>();

        @Override
        public final Object getItem(final int position) {
            return getDisplayableItem(position);
        }

        /**
         * Only items that can be visible will be displayed, so keep track of how many displayed items we have.
         * @param data The original list of when the adapter was created.
         */
        public WalletItemListAdapter(List<DisplayableData> data) {
            // Only rows for invisible wallet items are dropped; spacer, header, capability and
            // link rows are kept, including those that follow a hidden item.
            for (DisplayableData i : data) {
                if (i instanceof DisplayItemData) {
                    if (!((DisplayItemData) i).item.isVisible()) {
                        continue;
                    }
                }
                displayData.add(i);
            }
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "item list adapter data size: " + displayData.size());
        }

        /**
         * Return the number of items that being displayed.
         */
        @Override
        public final int getCount() {
            return displayData.size();
        }

        private DisplayableData getDisplayableItem(final int position) {
            return displayData.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            // Positions double as ids, so ids are not stable when the list is rebuilt.
            return position;
        }

        //Support different types of display data by separating list into types
        @Override
        public final int getItemViewType(final int position) {
            // The enum ordinal is the view type and getViewTypeCount returns the enum size, so
            // ordinals stay within the range the list expects and convert views are recycled only
            // between rows of the same type.
            return getDisplayableItem(position).getType().ordinal();
        }

        @Override
        public final int getViewTypeCount() {
            return DisplayableData.DisplayDataType.values().length;
        }

        /**
         * Gets the View corresponding to the item being displayed in the grid.
         */
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            DisplayableData item = getDisplayableItem(position);
            return item.getView(convertView);
        }
    }

    /** Represents unique metadata that should be displayed in certain conditions */
    private interface DisplayableData {
        /**
         * Six row kinds; CAPABILITY_PAIR is a grid row of up to two tiles, CAPABILITY_ROW a single
         * full-width transfer row.
         */
        public static enum DisplayDataType {
            SPACER, ITEM, CAPABILITY_GROUP_HEADER, CAPABILITY_PAIR, CAPABILITY_ROW, CAPABILITY_LINK
        }

        public abstract View getView(View convertView);

        public DisplayDataType getType();
    }

    /**
     * This class is used to pad the GridView so that the header can animate in.
     * This extra spot is added to the beginning of the list.
     * @see HeroGridView
     */
    private final class DisplaySpacerData implements DisplayableData {
        private DisplaySpacerData() {
            //This line intentionally left blank
        }

        public final View getView(final View convertView) {
            FrameLayout view;
            if (convertView instanceof FrameLayout) {
                view = (FrameLayout) convertView;
            } else {
                view = new FrameLayout(getActivity());
            }
            // The spacer is 1 pixel wide and exactly as tall as the grid header, reserving that
            // space above the real rows.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(1,
                    heroGridView.getHeaderHeight());
            view.setLayoutParams(params);
            return view;
        }

        public final DisplayableData.DisplayDataType getType() {
            return DisplayableData.DisplayDataType.SPACER;
        }
    }

    /**
     * This represents a WalletItem as one of the elements to be displayed.
     * It keeps track of the Futures that will when complete contain the necessary objects for display.
     * All of the contained data is populated in downloadAndDisplay.
     * @see #downloadAndDisplay()
     */
    private final class DisplayItemData implements DisplayableData {
        private WalletItem item;
        private WalletItemAssetCatalog assetCatalog;
        private FutureWebResult<WalletItemAssetCatalog> futureAssetCatalog;
        private FutureWebResult<Bitmap> cardLogo;

        private DisplayItemData() {
            //This line intentionally left blank
        }

        /**
         * Returns a WalletListItem view, which takes and displays WalletItems correctly.
         * The item is not clickable when it has no certificate and its capabilities are displayed inline.
         * @see WalletListItem
         */
        public final View getView(final View convertView) {
            WalletListItem view;
            if (convertView instanceof WalletListItem) {
                view = (WalletListItem) convertView;
            } else {
                view = new WalletListItem(getActivity());
            }

            // The item is clickable when it offers a certificate or doesn't show its capabilities
            // inline; when both hold, the certificate screen wins.
            if (item.canGetCertificate() || !item.displayCapabilitiesInline()) {
                view.setClickable(true);
                if (item.canGetCertificate()) {
                    view.setCustomClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            WalletCertificate fragment = WalletCertificate.getNewFragment(item.getCertificateCapability());
                            Context context = WalletDetails.this.getActivity();
                            if (context instanceof EvvizoMainActivity) {
                                ((EvvizoMainActivity) context).loadWalletScreen(fragment);
                            }
                        }
                    });
                } else {
                    /* Find first transfer capability in list of capability groups */
                    view.setCustomClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Searches the groups in order and stops both loops at the first
                            // transfer capability; if none is found the tap does nothing.
                            WalletCapability transferCapability = null;
                            List<WalletCapabilityGroup> capabilityGroupList = item.getCapabilityGroups();
                            for (WalletCapabilityGroup capabilityGroup : capabilityGroupList) {
                                for (WalletCapability capability : capabilityGroup.getCapabilities()) {
                                    if (capability.isTransfer()) {
                                        transferCapability = capability;
                                        break;
                                    }
                                }
                                if (transferCapability != null) {
                                    break;
                                }
                            }

                            if(transferCapability != null) {
                                Context context = WalletDetails.this.getActivity();
                                if (context instanceof EvvizoMainActivity) {
                                    // More than one source opens the source list, otherwise the
                                    // buy-card screen opens directly.
                                    if(transferCapability.getSources().size() > 1) {
                                        WalletMultiTransferInfo fragment = WalletMultiTransferInfo.getNewFragment(wallet, transferCapability);
                                        ((EvvizoMainActivity) context).loadWalletScreen(fragment);
                                    } else {
                                        WalletBuyCardFragment fragment = WalletBuyCardFragment.getNewFragment(transferCapability, wallet);
                                        ((EvvizoMainActivity) context).loadWalletScreen(fragment);
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                // The listener is cleared as well because a recycled view may still hold one from
                // an earlier item.
                view.setClickable(false);
                view.setCustomClickListener(null);
            }
            // The date label is the catalog's "datePrefix" copy followed by a colon.
            view.setData(item, assetCatalog, assetCatalog.getCopyAsset("datePrefix") + ":", cardLogo);
            return view;
        }


        @Override
        public final DisplayableData.DisplayDataType getType() {
            return DisplayableData.DisplayDataType.ITEM;
        }
    }

    private final class DisplayCapabilityGroupHeaderData implements DisplayableData {
        private WalletCapabilityGroup capabilityGroup;
        private WalletCapabilityGroupAssetCatalog assetCatalog;
        private FutureWebResult<WalletCapabilityGroupAssetCatalog> futureAssetCatalog;

        private DisplayCapabilityGroupHeaderData() { }

        @Override
        public final View getView(final View convertView) {
            WalletCapabilityGroupHeader view;
            if (convertView instanceof WalletCapabilityGroupHeader) {
                view = (WalletCapabilityGroupHeader) convertView;
            } else {
                view = new WalletCapabilityGroupHeader(getActivity());
            }
            // Without a group catalog the header shows a null title.
            view.setTitleText(assetCatalog != null ? assetCatalog.getCopyAsset("displayName") : null);
            return view;
        }

        @Override
        public final DisplayableData.DisplayDataType getType() {
            return DisplayableData.DisplayDataType.CAPABILITY_GROUP_HEADER;
        }
    }

    private final class DisplayCapabilityData implements DisplayableData {
        private WalletItem walletItem;
        private WalletCapability capability;
        private WalletItemAssetCatalog assetCatalog;
        private FutureWebResult<WalletItemAssetCatalog> futureAssetCatalog;
        private FutureWebResult<Bitmap> itemCardImage;
        private FutureWebResult<Bitmap> itemImage;

        private DisplayCapabilityData() {
            //This line intentionally left blank
        }

        @Override
        public final View getView(final View convertView) {
            WalletCapabilityRow view;
            if (convertView instanceof WalletCapabilityRow) {
                view = (WalletCapabilityRow) convertView;
            } else {
                view = new WalletCapabilityRow(getActivity());
            }
            // List rows use the item image, while grid tiles use the card image.
            view.setData(capability, assetCatalog, itemImage);
            return view;
        }

        @Override
        public final DisplayableData.DisplayDataType getType() {
            return DisplayableData.DisplayDataType.CAPABILITY_ROW;
        }
    }

    private final class DisplayCapabilityDataPair implements DisplayableData {
        private DisplayCapabilityData leftCapability;
        private DisplayCapabilityData rightCapability;

        private DisplayCapabilityDataPair() {
            //This line intentionally left blank
        }

        @Override
        public final View getView(final View convertView) {
            WalletCapabilityTileHolder tile;
            if (convertView instanceof WalletCapabilityTileHolder) {
                tile = (WalletCapabilityTileHolder) convertView;
            }
            else {
                tile = new WalletCapabilityTileHolder(getActivity());
            }
            // The pair becomes a list of one or two entries, which the holder maps onto its two
            // tiles.
            List<DisplayCapabilityData> data = new ArrayList<DisplayCapabilityData>();
            data.add(leftCapability);
            if (rightCapability != null) {
                data.add(rightCapability);
            }
            tile.setData(data);
            return tile;
        }

        @Override
        public final DisplayableData.DisplayDataType getType() {
            return DisplayableData.DisplayDataType.CAPABILITY_PAIR;
        }
    }


    private final class DisplayLinkCapabilityData implements DisplayableData {
        private WalletCapability capability;

        private DisplayLinkCapabilityData() {
            //This line intentionally left blank
        }

        @Override
        public final View getView(final View convertView) {
            final WalletLinkCapabilityRow view;
            if (convertView instanceof WalletLinkCapabilityRow) {
                view = (WalletLinkCapabilityRow) convertView;
            } else {
                view = new WalletLinkCapabilityRow(getActivity());
            }
            // The link button's listener reads this field at click time, so a recycled row opens
            // the endpoint of the capability it currently shows.
            view.capability = capability;
            return view;
        }

        @Override
        public final DisplayableData.DisplayDataType getType() {
            return DisplayableData.DisplayDataType.CAPABILITY_LINK;
        }
    }

    /**
     * Represents the logo and name for each transfer capability within a WalletCapabilityGroup.
     * Handles proper text and image rendering.
     */
    final class WalletCapabilityRow extends RelativeLayout {
        WalletCapability capability;
        private TextView text;
        ImageView logo;
        RelativeLayout clickTarget;

        public WalletCapabilityRow(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.wallet_capability, this);

            text = (TextView) findViewById(R.id.text);
            clickTarget = (RelativeLayout) findViewById(R.id.div_listitem_card);
            logo = (ImageView) findViewById(R.id.listitem_img_card);
        }

        /**
         * The title prefers the capability's own display name, then the catalog's
         * "transferCapabilityName" copy, then a shared placeholder.
         */
        public final void setData(final WalletCapability capability, final WalletItemAssetCatalog assetCatalog, final FutureWebResult<Bitmap> walletItemCardLogo) {
            this.capability = capability;
            if (capability.getDisplayName() != null) {
                text.setText(capability.getDisplayName());
            } else if (assetCatalog != null) {
                text.setText(assetCatalog.getCopyAsset("transferCapabilityName"));
            } else {
                text.setText(WalletCapability.getCapabilityNamePlaceholder());
            }
            if (walletItemCardLogo != null) {
                walletItemCardLogo.getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback() {
                    @Override
                    public final void doWhenReady(Object result) {
                        Bitmap logoImage = (Bitmap) result;
                        // A recycled row may have been given another capability before this bitmap
                        // arrived; the identity check drops such stale results.
                        if (WalletCapabilityRow.this.capability == capability) {
                            logo.setImageBitmap(logoImage);
                            clickTarget.setOnClickListener(new OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    Log.i(LOGTAG, "clicked on " + capability.toString());
                                    Context context = getContext();
                                    if (capability != null && context instanceof EvvizoMainActivity) {
                                        if(capability.getSources().size() > 1) {
                                            WalletMultiTransferInfo fragment = WalletMultiTransferInfo.getNewFragment(wallet, capability);
                                            ((EvvizoMainActivity) context).loadWalletScreen(fragment);
                                        } else {
                                            WalletBuyCardFragment fragment = WalletBuyCardFragment.getNewFragment(capability, wallet);
                                            ((EvvizoMainActivity) context).loadWalletScreen(fragment);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public final void doIfWaiting() {
                        // Taps are disabled until the logo has loaded, and a placeholder logo is
                        // shown meanwhile.
                        clickTarget.setOnClickListener(null);
                        logo.setImageBitmap(WalletCapabilityPlaceholder.getWalletItemCardLogoPlaceholder());
                    }
                });
            } else {
                // With no image future the row shows the placeholder and no click listener is set.
                logo.setImageBitmap(WalletCapabilityPlaceholder.getWalletItemCardLogoPlaceholder());
            }
        }
    }

    /** Represents the view used when the capability is meant to link an account */
    private final class WalletLinkCapabilityRow extends RelativeLayout {
        private WalletCapability capability;

        public WalletLinkCapabilityRow(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.wallet_capability_link_account, this);
            CustomButton linkButton = (CustomButton) findViewById(R.id.link_button);
            linkButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Request code 1 lets onActivityResult reload the wallet after a successful
                    // link.
                    Intent i = NativeDynamicFormActivity.newIntent(getActivity(), capability.getEndpoint());
                    WalletDetails.this.startActivityForResult(i, 1);
                }
            });
        }
    }

    private final class WalletCapabilityGroupHeader extends RelativeLayout {
        private CustomTextView title;

        public WalletCapabilityGroupHeader(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.wallet_capability_group_header, this);
            title = (CustomTextView) findViewById(R.id.title);
        }

        public final void setTitleText(String title) {
            this.title.setText(title);
        }
    }

    /**
     * A view with two tiles.
     */
    private final class WalletCapabilityTileHolder extends LinearLayout {
        List<WalletCapabilityTile> tiles = new ArrayList<WalletCapabilityTile>();

        public WalletCapabilityTileHolder(Context context) {
            super(context);

            // 10dp of padding on every side, converted to pixels.
            setPadding(DisplayUtils.convertDpToPixel(10f), DisplayUtils.convertDpToPixel(10f),
                    DisplayUtils.convertDpToPixel(10f), DisplayUtils.convertDpToPixel(10f));
            // Exactly two tiles with weight 1 each, so they split the width equally.
            for (int i = 0; i < 2; i++) {
                WalletCapabilityTile tile = new WalletCapabilityTile(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                addView(tile, params);
                tiles.add(tile);
            }
        }

        /**
         * Tile i shows data[i]; a tile with no data is made INVISIBLE rather than GONE, so it
         * keeps its space and a lone tile stays half-width.
         */
        public final void setData(List<DisplayCapabilityData> data) {
            int i = 0;
            for (WalletCapabilityTile tile : tiles) {
                if (i < data.size()) {
                    DisplayCapabilityData cap = data.get(i);
                    tile.setData(cap.capability, cap.walletItem, cap.assetCatalog, cap.itemCardImage);

                    if (tile.getVisibility() != View.VISIBLE) {
                        tile.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (tile.getVisibility() != View.INVISIBLE) {
                        tile.setVisibility(View.INVISIBLE);
                    }
                }
                i++;
            }
        }
    }

    /**
     * Tile view that displays a card logo and the name of a transfer capability. Tapping on a tile
     * will either launch the standard Buy Card view or a list of sources from which to buy a card.
     */
    final class WalletCapabilityTile extends RelativeLayout {
        private WalletItem walletItem = null;
        WalletCapability capability = null;
        LinearLayout clickTarget;
        ImageView image;
        private TextView title;
        private TextView minimum;

        public WalletCapabilityTile(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.wallet_capability_tile, this);

            clickTarget = (LinearLayout) findViewById(R.id.div_listitem_card);
            image = (ImageView) findViewById(R.id.image);
            title = (TextView) findViewById(R.id.title);
            minimum = (TextView) findViewById(R.id.minimum);
        }

        public final void setData(final WalletCapability capability, final WalletItem walletItem, final WalletItemAssetCatalog assetCatalog, final FutureWebResult<Bitmap> walletItemCardLogo) {
            this.capability = capability;
            this.walletItem = walletItem;
            if (capability != null) {
                if (capability.getDisplayName() != null) {
                    title.setText(capability.getDisplayName());
                } else if (assetCatalog != null) {
                    title.setText(assetCatalog.getCopyAsset("transferCapabilityName"));
                } else {
                    title.setText(WalletCapability.getCapabilityNamePlaceholder());
                }

                // The minimum shows as the displayable amount followed by " Minimum", or "???"
                // when the capability has no minimum transfer.
                minimum.setText((capability.getMinimumTransfer() != null ? capability.getMinimumTransfer().getDisplayableAmount() + " Minimum" : "???"));

                if (walletItemCardLogo != null) {
                    walletItemCardLogo.getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback() {
                        @Override
                        public final void doWhenReady(Object result) {
                            Bitmap logo = (Bitmap) result;
                            // Same stale-result guard as in WalletCapabilityRow: a result for a
                            // capability this tile no longer shows is dropped.
                            if (WalletCapabilityTile.this.capability == capability) {
                                image.setImageBitmap(logo);
                                // The click listener is attached only once the logo is ready;
                                // until then taps are ignored.
                                clickTarget.setOnClickListener(new WalletCapabilityTileClickListener(WalletDetails.this, WalletCapabilityTile.this));
                            }
                        }
                        @Override
                        public final void doIfWaiting() {
                            clickTarget.setOnClickListener(null);
                            image.setImageBitmap(WalletCapabilityPlaceholder.getWalletItemCardLogoPlaceholder());
                        }
                    });
                } else {
                    image.setImageBitmap(WalletCapabilityPlaceholder.getWalletItemCardLogoPlaceholder());
                }

                setVisibility(View.VISIBLE);
            } else {
                // A tile with no capability is removed from layout with GONE.
                setVisibility(View.GONE);
            }
        }
    }
}
