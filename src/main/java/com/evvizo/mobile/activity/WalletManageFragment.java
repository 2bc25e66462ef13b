/*
 * Builds a list screen of wallets, each followed by those of its items that carry a
 * toggle-visibility capability. The factory packs the wallets into the fragment arguments, and
 * onCreateView reads them back every time the view is built. On the first build it hides the list
 * and shows the progress bar. A pooled thread then resolves an asset catalog for every wallet and
 * every listed item, fetches wallet logos and waits for balances, and commits a WebGroupHandler.
 * Its success callback stores displayData and displayableWalletItems together and calls display,
 * which reads both to build the adapter.
 */
package com.evvizo.mobile.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.WalletAssetCatalog;
import com.evvizo.jingitcore.assets.WalletItemAssetCatalog;
import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.mobile.R;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.view.WalletManageListItem;
import com.evvizo.mobile.view.WalletManageSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class WalletManageFragment extends DataDownloadingFragment {
    private ListView list;
    private ProgressBar progressBar;
    /**
     * Rebuilt from the fragment arguments in every onCreateView, so it always matches the
     * arguments rather than any earlier view.
     */
    List<Wallet> wallets;

    /**
     * Stays null until the first successful download and survives view recreation, which lets
     * onCreateView skip the download and call display directly.
     */
    List<DisplayData> displayData;
    /**
     * Assigned in the same success callback as displayData; display iterates it, so it must be set
     * whenever displayData is.
     */
    List<DisplayableWalletItem> displayableWalletItems;

    // create a new fragment and pass in the wallets to display
    public static WalletManageFragment getNewFragment(List<Wallet> wallets) {
        WalletManageFragment frag = new WalletManageFragment();

        Bundle b = new Bundle();

        // Arguments hold a count plus one entry per index; for three wallets the bundle has
        // walletsCount=3 and keys wallet-0, wallet-1 and wallet-2, and onCreateView reads them
        // back in that order.
        int walletSize = wallets.size();
        b.putInt("walletsCount", walletSize);

        for (int i = 0; i < walletSize; i++) {
            b.putSerializable("wallet-" + i, wallets.get(i));
        }
        frag.setArguments(b);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallet_manage, container, false);

        list = (ListView) v.findViewById(R.id.list);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        // A missing count reads as 0, which yields an empty wallet list and an empty screen once
        // the download path finishes.
        int walletCount = getArguments().getInt("walletsCount", 0);
        wallets = new LinkedList<>();
        for (int i = 0; i < walletCount; i++) {
            wallets.add((Wallet) getArguments().getSerializable("wallet-" + i));
        }

        // are we already downloaded some data?
        if (displayData != null) {
            display();
        } else {
            list.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // we need to construct the data for the display... start with resolving assets:
            final WebGroupHandler handler = new WebGroupHandler();
            ThreadHelper.runOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    // need to set it up so that we can resolve data about each wallet independently.
                    final List<DisplayData> data = new ArrayList<>();
                    final List<DisplayableWalletItem> items = new ArrayList<>();
                    for (Wallet w : wallets) {
                        DisplayData d = new DisplayData();
                        d.wallet = w;
                        data.add(d);
                        for (WalletItem item : w.getItems()) {
                            // Items without a toggle-visibility capability get no display entry,
                            // no catalog request and no row in the list.
                            if (item.getToggleVisibilityCapability() != null) {
                                DisplayableWalletItem displayItem = new DisplayableWalletItem();
                                displayItem.item = item;
                                items.add(displayItem);
                            }
                        }
                    }

                    // Catalog futures for every wallet and item are created before any of them is
                    // awaited in the try block below.
                    List<FutureWebResult<WalletAssetCatalog>> futureAssets = new ArrayList<>();

                    for (DisplayData d : data) {
                        FutureWebResult<WalletAssetCatalog> result =
                                WebAPICommunicator.getInstance().
                                        resolveAssetCatalogReference(d.wallet.getAssetCatalogReference(), WalletAssetCatalog.class, null);
                        d.futureAssetCatalog = result;
                        futureAssets.add(result);
                    }
                    // Both groups of futures are registered with the handler as required requests
                    // before commit is called.
                    handler.addAllRequiredWebRequest(futureAssets);

                    List<FutureWebResult<WalletItemAssetCatalog>> futureItemAssets = new ArrayList<>();
                    for (DisplayableWalletItem item : items) {
                        FutureWebResult<WalletItemAssetCatalog> result =
                                WebAPICommunicator.getInstance().
                                        resolveAssetCatalogReference(item.item.getAssetCatalogReference(), WalletItemAssetCatalog.class, null);
                        item.futureAssetCatalog = result;
                        futureItemAssets.add(result);
                    }
                    handler.addAllRequiredWebRequest(futureItemAssets);

                    final WebGroupCallback callback = new WebGroupCallback() {
                        @Override
                        public void onSuccess() {
                            // displayData and displayableWalletItems are written together here so
                            // display never sees one without the other.
                            displayData = data;
                            displayableWalletItems = items;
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

                    // These get() calls block, which is why the whole sequence runs on a pooled
                    // thread rather than in onCreateView itself.
                    try {
                        // let's grab assets and fetch logos as needed
                        for (DisplayData d : data) {
                            d.assetCatalog = d.futureAssetCatalog.get();
                            // A wallet whose catalog resolves to null keeps a null logo and later
                            // shows no wallet name.
                            if (d.assetCatalog != null) {
                                d.logo = d.assetCatalog.getWalletImage("retina").getFutureBitmap();
                            }
                        }
                        // now, go through and grab the data all the items need
                        for (DisplayableWalletItem item : items) {
                            item.assetCatalog = item.futureAssetCatalog.get();
                        }
                        // wait for each wallet's balances as well
                        for (Wallet w : wallets) {
                            // Commit waits until each wallet's waitForBalances call has returned,
                            // so item rows are built after balances are requested.
                            w.waitForBalances();
                        }
                        // remember to commit
                        handler.commit(callback);
                    } catch (InterruptedException | ExecutionException e) {
                        handler.commitFailure(callback);
                    }
                }
            });
        }

        return v;
    }

    public void display() {
        // If the fragment is detached the view is not touched; displayData is kept, so a later
        // onCreateView shows the list without downloading again.
        if (getActivity() == null) {
            // someone else will have to handle this fragment
            return;
        }
        // Lookups go through WalletItem equals and hashCode, letting the adapter find each item's
        // display entry while walking a wallet's own item list.
        Map<WalletItem, DisplayableWalletItem> items = new HashMap<>();
        for (DisplayableWalletItem item : displayableWalletItems) {
            items.put(item.item, item);
        }

        WalletManageListAdapter adapter = new WalletManageListAdapter(displayData, items);
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void displayError(List<FutureWebResult.ErrorReason> errors) {
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        super.displayError(errors);
    }

    @Override
    public void setUpActionBarForFragment(ActionBarActivity parent, EvvizoNavBar navBar) {
        navBar.setTitle(R.string.wallets_manage_end_screen_header);
    }

    /**
     * Flattens the data into a single list in wallet order: a wallet row followed by its listed
     * items. For wallet A with items a1 (in the map) and a2 (not in the map), the list is A, a1.
     * Wallets for which hasItemsWithVisibilityCapability returns false get no rows at all.
     */
    private final class WalletManageListAdapter extends BaseAdapter {
        private List<Object> listItems;

        public WalletManageListAdapter(List<DisplayData> wallets, Map<WalletItem, DisplayableWalletItem> walletItems) {
            this.listItems = new ArrayList<>();
            // go in order and build the thing
            listItems.clear();
            for (DisplayData d : wallets) {
                if (d.wallet.hasItemsWithVisibilityCapability()) {
                    listItems.add(d);
                    for (WalletItem item : d.wallet.getItems()) {
                        DisplayableWalletItem di = walletItems.get(item);
                        if (di != null) {
                            listItems.add(di);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the list contents change.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a wallet section row and type 1 an item row; getViewTypeCount must stay at
            // 2 to match.
            return getItem(position) instanceof DisplayData ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                // manage wallet data
                WalletManageSection section;
                // A recycled view is reused only when it is the section class; any other view is
                // replaced by a new section.
                if (view instanceof WalletManageSection) {
                    section = (WalletManageSection) view;
                } else {
                    section = new WalletManageSection(getActivity());
                    view = section;
                }

                DisplayData data = (DisplayData) getItem(position);
                // The wallet name falls back to null when the catalog did not resolve; the logo is
                // passed as the unresolved bitmap future.
                section.setWallet(data.wallet,
                        data.assetCatalog != null ? data.assetCatalog.getCopyAsset("walletName") : null,
                        data.logo);

            } else {
                // manage wallet item data
                WalletManageListItem item;
                // Same reuse rule as the section rows, checked against the item view class.
                if (view instanceof WalletManageListItem) {
                    item = (WalletManageListItem) view;
                } else {
                    item = new WalletManageListItem(getActivity());
                    view = item;
                }

                DisplayableWalletItem data = (DisplayableWalletItem) getItem(position);
                item.setData(data.item, data.assetCatalog, data.item.getLastUpdate());
            }

            return view;
        }
    }

    final class DisplayableWalletItem {
        /**
         * The same instance that appears in its wallet's item list, which makes it usable as the
         * map key in display.
         */
        WalletItem item;
        private WalletItemAssetCatalog assetCatalog;
        private FutureWebResult<WalletItemAssetCatalog> futureAssetCatalog;
    }

    final class DisplayData {
        /**
         * Read by the adapter to decide whether the wallet gets rows and in which order its items
         * appear.
         */
        Wallet wallet;
        private WalletAssetCatalog assetCatalog;
        private FutureWebResult<WalletAssetCatalog> futureAssetCatalog;
        private FutureWebResult<Bitmap> logo;
    }
}
