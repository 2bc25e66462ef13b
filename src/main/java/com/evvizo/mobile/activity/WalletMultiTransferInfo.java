/*
 * Shows an info screen for a wallet's multi-source transfer capability: title, body, button text
 * and hero image from the capability's asset catalog, the parent wallet's logo in the toolbar, and
 * one balance row per transfer source. The factory rejects a null wallet or capability and stores
 * both in the arguments, which onCreateView reads back. A pooled thread fetches the session wallet
 * list as a required request and both catalogs as optional ones, then resolves a catalog for each
 * source's item and waits on them in turn. Committing the WebGroupHandler leads to display on
 * success or displayError on failure; the Next button then pushes a WalletBuyCardFragment.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.WalletAssetCatalog;
import com.evvizo.jingitcore.assets.WalletItemAssetCatalog;
import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.model.wallet.WalletCapability;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.model.wallet.WalletList;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.view.LabeledMoneyView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WalletMultiTransferInfo extends DataDownloadingFragment {

    /**
     * Tag used when logging a failed wallet list download.
     */
    final String LOGTAG = WalletMultiTransferInfo.class.getSimpleName();

    private EvvizoNavBar navBar;

    private ImageView hero;
    private TextView title;
    private TextView body;
    private Button next;
    private LinearLayout pricesHolder;

    // fragment construction
    WalletCapability transferCapability;
    Wallet parent;


    // display data
    WalletItemAssetCatalog assets;
    WalletAssetCatalog parentAssets;


    /**
     * One entry per capability source, in the order getSources returns them; set only by the
     * success callback.
     */
    List<SourceDisplayData> displayData;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallet_card_multi_transfer_info, container, false);
        // The toolbar is looked up in the host activity, not in the inflated layout, so the host
        // must provide the toolbar id.
        navBar = (EvvizoNavBar) getActivity().findViewById(R.id.toolbar);

        hero = (ImageView) v.findViewById(R.id.hero);
        title = (TextView) v.findViewById(R.id.title);
        body = (TextView) v.findViewById(R.id.body);
        next = (Button) v.findViewById(R.id.next);
        pricesHolder = (LinearLayout) v.findViewById(R.id.priceHolder);

        transferCapability = (WalletCapability) getArguments().getSerializable("transferCapability");
        parent = (Wallet) getArguments().getSerializable("parent");

        final WebGroupHandler handler = new WebGroupHandler();

        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                // try to grab the wallet catalog for the wallet
                final FutureWebResult<WalletAssetCatalog> futureParentAssets = WebAPICommunicator.getInstance().
                        resolveAssetCatalogReference(parent.getAssetCatalogReference(), WalletAssetCatalog.class);
                // get our top-level assets
                final FutureWebResult<WalletItemAssetCatalog> futureAssets = WebAPICommunicator.getInstance().
                        resolveAssetCatalogReference(transferCapability.getAssetCatalogReference(), WalletItemAssetCatalog.class);
                FutureWebResult<WalletList> futureWallets = SessionDataManager.getInstance().getWallets();

                // Only the wallet list is required at this point; the two catalogs are optional
                // and are read again in onSuccess.
                handler.addRequiredWebRequest(futureWallets);
                handler.addOptionalWebRequest(futureAssets); // we don't really need these assets
                handler.addOptionalWebRequest(futureParentAssets);

                // Stays null when the wallet list download fails, in which case no source rows are
                // built.
                WalletList wallets = null;
                try {
                    wallets = futureWallets.get();
                } catch (InterruptedException | ExecutionException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Error while downloading wallet transfer info", e);
                }

                // create the data we need for each subview
                final List<SourceDisplayData> displayItems = new ArrayList<>();

                if (wallets != null) {
                    // construct the various data items (we still need to finalize the asset download)
                    for (WalletCapability.Source source : transferCapability.getSources()) {
                        // Each source is matched to an item by its item id in the freshly
                        // downloaded wallet list.
                        WalletItem walletItem = wallets.getWalletItem(source.getItemId());
                        SourceDisplayData dd = new SourceDisplayData();
                        dd.item = walletItem;
                        FutureWebResult<WalletItemAssetCatalog> futureWalletItemAssetCatalog = WebAPICommunicator.getInstance().
                                resolveAssetCatalogReference(walletItem.getAssetCatalogReference(), WalletItemAssetCatalog.class);
                        // Each source item's catalog is a required request, unlike the two
                        // top-level catalogs.
                        handler.addRequiredWebRequest(futureWalletItemAssetCatalog);
                        dd.futureAssetCatalog = futureWalletItemAssetCatalog;
                        displayItems.add(dd);
                    }
                }

                final WebGroupCallback callback = new WebGroupCallback() {
                    @Override
                    public void onSuccess() {
                        // save and display
                        displayData = displayItems;
                        // An exception here leaves the field null, and display checks for null
                        // before using it.
                        try {
                            assets = futureAssets.get();
                        } catch (InterruptedException | ExecutionException e) {
                            // optional request, the defaults stay in place
                        }
                        try {
                            parentAssets = futureParentAssets.get();
                        } catch (InterruptedException | ExecutionException e) {
                            // this shouldn't happen, these calls were optional.. it's safe to do this as we've gotten access to the objects
                        }
                        display();
                    }

                    @Override
                    public void onFailure(List<FutureWebResult.ErrorReason> failures) {
                        displayError(failures);
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                // Each source's catalog is awaited in turn on this pooled thread; an interrupt or
                // a failed future goes to commitFailure.
                try {
                    for (SourceDisplayData data : displayItems) {
                        data.finalizeAssetDownload();
                    }

                    // we have the asset catalogs for each item... let's resolve the remaining WebResultGroups
                    handler.commit(callback);

                } catch (InterruptedException | ExecutionException e) {
                    handler.commitFailure(callback);
                }
            }
        });
        return v;
    }

    @Override
    public boolean isOutdated() {
        // try to get the parent wallet, and make sure it's up to date
        return parent != null && !SessionDataManager.getInstance().isWalletDataCurrent(parent);
    }

    @Override
    public void setUpActionBarForFragment(ActionBarActivity parent, EvvizoNavBar navBar) {
        // nothing needed
    }

    final class SourceDisplayData {
        WalletItem item;
        FutureWebResult<WalletItemAssetCatalog> futureAssetCatalog;
        private WalletItemAssetCatalog assetCatalog;

        public void finalizeAssetDownload() throws InterruptedException, ExecutionException {
            this.assetCatalog = futureAssetCatalog.get();
        }
    }

    public void display() {
        if (getActivity() == null) {
            // someone else will have to handle this
            return;
        }

        // Text stays as laid out when the capability's catalog did not resolve; missing copy keys
        // fall back to an empty string.
        if (assets != null) {
            title.setText(assets.getCopyAsset("multiTransferTitle", ""));
            body.setText(assets.getCopyAsset("multiTransferBody", ""));
            next.setText(assets.getCopyAsset("multiTransferButton", ""));
        }

        if (assets != null) {
            assets.getMultiTransferHero().getBitmap(new ImageCacheSingleton.OnCompleteListener() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onComplete(Bitmap image) {
                    hero.setImageBitmap(image);
                }
            });
        }

        // populate the toolbar with the wallet's logo image
        if (parentAssets != null) {
            // The logo arrives through a callback, and the toolbar image is set only on success.
            parentAssets.getWalletLogoImage("retina").getBitmap(new ImageCacheSingleton.OnCompleteListener() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onComplete(Bitmap image) {
                    navBar.setTitleImage(image);
                }
            });
        }

        // Only the first balance row omits the plus sign; with three sources the rows show none,
        // plus, plus.
        boolean addPlus = false;
        for (SourceDisplayData dd : displayData) {

            LabeledMoneyView money = new LabeledMoneyView(getActivity());
            // Each row labels the source item's balance with that item's walletItemText copy.
            money.setData(dd.assetCatalog.getCopyAsset("walletItemText"), dd.item.getBalance());
            money.setEvvizoStyle();
            money.setShowPlus(addPlus);
            pricesHolder.addView(money);
            addPlus = true;
        }
        // The listener captures the capability and parent wallet, which the buy screen's factory
        // receives.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // this is going to be a separate screen that is pushed onto the activity's stack
                Activity act = getActivity();
                // The buy screen can only be pushed onto a EvvizoMainActivity. Under any other
                // host the tap does nothing.
                if (act instanceof EvvizoMainActivity) {
                    WalletBuyCardFragment frag = WalletBuyCardFragment.getNewFragment(transferCapability, parent);
                    ((EvvizoMainActivity) act).loadWalletScreen(frag);
                }
            }
        });
    }

    @Override
    public Runnable getErrorDialogDismissListener() {
        return new Runnable() {
            @Override
            public void run() {
                // since this fragment is invalid/uninitialized, just pop back a screen
                WalletMultiTransferInfo.this.getActivity().onBackPressed();
            }
        };
    }

    public static WalletMultiTransferInfo getNewFragment(Wallet parent, WalletCapability transferCapability) {
        WalletMultiTransferInfo frag = new WalletMultiTransferInfo();
        Bundle b = new Bundle();
        {
            // Both checks run before anything is stored, so a fragment is never created with
            // missing arguments.
            if (parent == null) {
                throw new NullPointerException("You must pass in a parent wallet when creating a WalletMultiTransferInto");
            }
            if (transferCapability == null) {
                throw new NullPointerException("You must pass in a transferCapability when creating a WalletMultiTransferInto");
            }
            b.putSerializable("transferCapability", transferCapability);
            b.putSerializable("parent", parent);
        }
        frag.setArguments(b);
        return frag;
    }
}
