/*
 * Lists the user's wallets with balances and logos, and offers refresh and manage actions.
 * onCreateView either renders cached displayData or calls downloadAndDisplay. On a pooled thread,
 * downloadAndDisplay gets the wallet list from SessionDataManager, starts one balance wait per
 * wallet, resolves each wallet's asset catalog and image, then commits a WebGroupHandler whose
 * callback publishes the collected DisplayData and calls display, or shows errors. The wallets and
 * displayData fields are shared between UI code and these background threads, and both are reset
 * to null when each download starts. WalletListAdapter shows only wallets that request a balance
 * display and fills in logos as their bitmaps arrive.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.WalletAssetCatalog;
import com.evvizo.jingitcore.model.ServerAnnotation;
import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.model.wallet.WalletList;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupCheckpointCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.view.WalletListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class WalletFragment extends DataDownloadingFragment {

    /**
     * Takes the simple name of the enclosing class through an anonymous subclass, which yields
     * WalletFragment.
     */
    private static final String LOGTAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private EvvizoNavBar navbar;
    private ListView list;
    private ViewGroup noEarningAvailable;
    Button refreshButton;

    /**
     * One entry per wallet from the latest download; null while a download runs or before the
     * first one, and an empty list after a failed group.
     */
    private List<DisplayData> displayData;

    private ProgressBar loading;
    WalletListAdapter adapter;
    private LinearLayout noGiftCardsMessage;
    private ImageView walletHelpImage;
    /**
     * Last wallet list obtained from the session; it is also handed to the manage screen.
     */
    private WalletList wallets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        navbar = (EvvizoNavBar) getActivity().findViewById(R.id.toolbar);
        list = (ListView) view.findViewById(R.id.wallet_list);
        loading = (ProgressBar) view.findViewById(R.id.wallet_loading);
        noGiftCardsMessage = (LinearLayout)view.findViewById(R.id.wallet_no_gift_cards_message);
        walletHelpImage =(ImageView)view.findViewById(R.id.wallet_help_image);
        refreshButton =(Button)view.findViewById(R.id.refresh_wallet_button);
        noEarningAvailable = (ViewGroup) view.findViewById(R.id.no_earning_available_layout);

        // Cached data is reused only if it is recent, present and still current for the session
        // manager; otherwise the list is cleared and reloaded.
        if(!hasRequiredData()) {
            list.setAdapter(null);
            downloadAndDisplay();
        } else {
            display();
        }

        updateWalletHelpImages();

        // Refresh forces a real reload by expiring the session's wallet cache before downloading.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionDataManager.getInstance().expireWalletData();
                list.setAdapter(null);
                downloadAndDisplay();
            }
        });
        return view;
    }
    /**
     * Returns early when detached or when there is no data, so calls from onFinish after a detach
     * or a failed download do nothing.
     */
    private void enableManageButton() {
        if(getActivity()==null || displayData==null || displayData.size()==0) {
            return;
        }

        Boolean hasVisibilityCapableWallets = false;
        for(DisplayData data : displayData) {
            if(data.wallet.hasItemsWithVisibilityCapability()) {
                hasVisibilityCapableWallets = true;
                break;
            }
        }
        // The settings button appears only when at least one wallet has items with a visibility
        // capability.
        if(hasVisibilityCapableWallets) {
            navbar.setRightButtonImage(R.drawable.wallet_settings_icon);
            navbar.setOnClickListener(3, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WalletManageFragment fragment = WalletManageFragment.getNewFragment(wallets.getWallets());
                    Activity activity = getActivity();
                    if(activity instanceof EvvizoMainActivity) {
                        EvvizoMainActivity parentActivity = (EvvizoMainActivity) activity;
                        parentActivity.loadWalletScreen(fragment);
                    }
                }
            });
        }
    }

    /**
     * Data older than 60 seconds since the last wallet load counts as stale; at exactly 60 it
     * still counts as fresh.
     */
    private static boolean requiresRefresh(){
        return SessionDataManager.getInstance().getSecondsSinceLastWalletLoadTime()>60;
    }


    public void display() {
        if(getActivity()==null) {
            return;
        }
        loading.setVisibility(View.GONE);
        // A new adapter is installed only for at least one wallet; with none, the list keeps its
        // previous adapter, which is null after a download starts.
        if (displayData.size() > 0) {
            adapter = new WalletListAdapter(displayData);
            list.setAdapter(adapter);
        }
        updateWalletHelpImages();

        // Refresh appears if any wallet is locked or has no balance yet; it is hidden again only
        // when the next download starts.
        boolean showRefreshButton = false;
        for (DisplayData d : displayData){
            if (d.wallet.isLocked() || d.wallet.getBalance() == null ){
                showRefreshButton = true;
                break;
            }
        }
        if (showRefreshButton){
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void displayError(List<FutureWebResult.ErrorReason> errors) {
        if(getActivity()==null) {
            return;
        }
        loading.setVisibility(View.GONE);
        // The refresh button is revealed so the user can retry after the shared error display.
        refreshButton.setVisibility(View.VISIBLE);
        super.displayError(errors);
    }


    @Override
    public Runnable getErrorDialogDismissListener() {
        return null;
    }

    public void downloadAndDisplay(){
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Calling downloadAndDisplay");
        wallets =null;
        displayData = null;
        // State is cleared and the spinner shown on the calling thread; all blocking get calls
        // then happen on the pooled thread below.
        loading.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        navbar.hideRightTextButton();

        // Stale data is expired and the annotation cleared before the session is asked for
        // wallets.
        if(requiresRefresh()) {
            SessionDataManager.getInstance().expireWalletData();
            clearAnnotation();
        }

        final WebGroupHandler handler = new WebGroupHandler();
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                FutureWebResult<WalletList> futureWallets = SessionDataManager.getInstance().getWallets();
                // The wallet request is registered as required before waiting on it; a failed get
                // leaves tmpWallets null, which leads to commitFailure at the end.
                handler.addRequiredWebRequest(futureWallets);
                WalletList tmpWallets = null;
                try {
                    tmpWallets = futureWallets.get();
                    wallets =tmpWallets;
                } catch (InterruptedException | ExecutionException e) {
                };
                final List<DisplayData> accumulatedDisplayData = new ArrayList<>();
                // onSuccess publishes the accumulated list only once all catalogs have resolved;
                // onFailure substitutes an empty list so later code sees a non-null list.
                final WebGroupCallback callback = new WebGroupCallback() {
                    @Override
                    public void onSuccess() {
                        displayData = accumulatedDisplayData;
                        WalletFragment.this.display();
                    }

                    @Override
                    public void onFailure(List<FutureWebResult.ErrorReason> errors) {
                        displayData = new ArrayList<>();
                        displayError(errors);
                        if(getActivity()!=null) {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnnotation(ServerAnnotation annotation) {
                        setAnnotation(annotation);
                        runAnnotation();
                    }

                    @Override
                    public void onFinish() {
                        enableManageButton();
                    }
                };
                if (tmpWallets != null) {
                    // Each wallet gets its own pooled thread that waits for balances, then returns
                    // to the UI thread. These waits are not part of the group, so the list can
                    // appear before balances arrive.
                    for (final Wallet w : tmpWallets.getWallets()) {
                        final DisplayData data = new DisplayData();
                        data.wallet = w;
                        accumulatedDisplayData.add(data);
                        ThreadHelper.runOnPooledThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    w.waitForBalances();
                                } catch (InterruptedException e) {
                                    //Interrupted while waiting; carry on regardless.
                                }
                                ThreadHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (data.wallet.getBalance() == null) {
                                            refreshButton.setVisibility(View.VISIBLE);
                                        }
                                        // The adapter may still be null if balances finish before
                                        // display has run.
                                        if(adapter!=null && getActivity()!=null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    // Catalog futures are kept on each entry for the later get and also added to
                    // the group as required requests.
                    List<FutureWebResult<WalletAssetCatalog>> futureAssetCatalogs =new ArrayList<>();
                    for (DisplayData data : accumulatedDisplayData) {
                        FutureWebResult<WalletAssetCatalog> result =
                                WebAPICommunicator.getInstance().resolveAssetCatalogReference(data.wallet.getAssetCatalogReference(), WalletAssetCatalog.class, null);
                        data.futureAssetCatalog = result;
                        futureAssetCatalogs.add(result);
                    }
                    handler.addAllRequiredWebRequest(futureAssetCatalogs);

                    // When the handler reports a failure so far, its callback shows the errors and
                    // this thread returns without committing.
                    if(!handler.isSuccessfulSoFar(new WebGroupCheckpointCallback() {
                        @Override
                        public void onFailure(List<FutureWebResult.ErrorReason> errors) {
                            displayError(errors);
                        }
                    })) {
                        return;
                    }

                    try {
                        // Blocks on each catalog in turn, then starts that wallet's retina image
                        // load; the bitmap future is stored, not awaited, and each row attaches to
                        // it.
                        for (DisplayData data : accumulatedDisplayData) {
                            data.assetCatalog = data.futureAssetCatalog.get();
                            data.walletImage = data.assetCatalog.getWalletImage("retina").getFutureBitmap();
                        }
                        handler.commit(callback);
                        // Returning skips commitFailure; an interrupted or failed get falls
                        // through to it instead.
                        return;
                    } catch (InterruptedException e) {
                        //Just going to continue on
                    } catch (ExecutionException e) {
                        //Any exception means we can't get the data we need, just going to push it past
                        // to a failure result
                    }
                }
                // Reached when the wallet list was unavailable or a catalog get threw.
                handler.commitFailure(callback);
            }
        });
    }
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // RESULT_OK means the wallet contents changed, so the data is expired and reloaded. Any
        // other result keeps the current data, shows the no-earnings layout when there are no
        // wallets, and skips the annotation on the next load.
        if (requestCode == 28934) { // The wallet was manipulated and the wallet must be refreshed.
            if (resultCode == Activity.RESULT_OK) {
                SessionDataManager.getInstance().expireWalletData();
                list.setAdapter(null);
                downloadAndDisplay();
            }
            else {
                if(wallets ==null || wallets.noWalletsReturned()){
                    noGiftCardsMessage.setVisibility(View.GONE);
                    noEarningAvailable.setVisibility(View.VISIBLE);
                }
                skipAnnotationOnNextLoad();
            }
        }
    }

    /**
     * With 0 or 1 wallets, the no-gift-cards message and help image are shown; with 2 or more,
     * both are hidden and the help bitmap is released. A null wallet list, as during a download,
     * changes nothing.
     */
    private void updateWalletHelpImages(){
        if(wallets !=null) {
            if (wallets.getWallets().size() == 0 || wallets.getWallets().size() == 1)
                noGiftCardsMessage.setVisibility(View.VISIBLE);
            else
                noGiftCardsMessage.setVisibility(View.GONE);
            if (wallets.getWallets().size() > 1) {
                walletHelpImage.setVisibility(View.GONE);
                walletHelpImage.setImageBitmap(null);
            } else
                walletHelpImage.setVisibility(View.VISIBLE);
        }
    }

    public static WalletFragment getNewFragment()
    {
        return new WalletFragment();
    }

    /**
     * Per-wallet bundle filled in stages on the download thread: wallet first, then the catalog
     * future, then the resolved catalog and image future.
     */
    private final class DisplayData {
        Wallet wallet;
        FutureWebResult<Bitmap> walletImage;
        FutureWebResult<WalletAssetCatalog> futureAssetCatalog;
        WalletAssetCatalog assetCatalog;

    }

    /**
     * Keeps only wallets whose shouldShowBalanceDisplay is true, so positions refer to the
     * filtered list; three wallets with the middle one hidden give a count of 2, with index 1
     * being the third wallet.
     */
    final class WalletListAdapter extends BaseAdapter {
        private List<DisplayData> wallets = new ArrayList<>();

        public WalletListAdapter(List<DisplayData> wallets) {
            List<DisplayData> f1Data = new ArrayList<>();
            for (int i=0; i< wallets.size(); i++)
            {
                if (wallets.get(i).wallet.shouldShowBalanceDisplay())
                    f1Data.add(wallets.get(i));
            }
            this.wallets = f1Data;
        }

        @Override
        public int getCount() {
            return wallets.size();
        }

        @Override
        public Object getItem(int index) {
            return wallets.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Reuses a WalletListItem when one is given; doIfWaiting clears the logo while the bitmap
         * is still pending.
         */
        @Override
        public View getView(final int index, View oldView, final ViewGroup parent) {
            final WalletListItem item;
            if(oldView instanceof WalletListItem) {
                item = (WalletListItem) oldView;
            } else {
                item = new WalletListItem(getActivity());
            }
            item.setData(wallets.get(index).wallet, wallets.get(index).assetCatalog);
            wallets.get(index).walletImage.getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback<Bitmap>() {
                @Override
                public void doWhenReady(Bitmap image) {
                    // A recycled view may be rebound to another row before its image arrives, so
                    // the logo is set only if the item still shows this row's wallet.
                    if (item.getWallet() == wallets.get(index).wallet) {
                        item.setLogo(image);
                    }
                }

                @Override
                public void doIfWaiting() {
                    item.setLogo(null);
                }
            });
            return item;
        }
    }


    /**
     * Title and menu are reset on every action bar setup; the manage button is restored here only
     * when cached data is usable, and otherwise the download's onFinish enables it.
     */
    @Override
    public void setUpActionBarForFragment(ActionBarActivity activity, EvvizoNavBar toolbar) {
        navbar.setTitle("Wallet");
        navbar.showMenuButton();
        navbar.hideRightTextButton();
        if(hasRequiredData()) {
            enableManageButton();
        }
    }

    /**
     * All three must hold: loaded within 60 seconds, display data built, and the session still
     * treating this wallet list as current.
     */
    private boolean hasRequiredData() {
        return    !requiresRefresh()
                && displayData!=null
                && SessionDataManager.getInstance().isWalletListDataCurrent(this.wallets);
    }
}
