/*
 * Builds and shows the wallet items that a transfer capability can draw from, each followed by a
 * description row. onCreateView starts a pooled-thread job that fetches the wallet list, resolves
 * one asset catalog per source item and registers every request with a WebGroupHandler. The job
 * then blocks on each entry's finalizeAssetDownload before committing the group. On success the
 * built list is stored in displayData, and display() hands it to a GridView adapter that asks each
 * DisplayableData entry for its own row view. Entries must be finalized before getView is called,
 * since both row types read the catalog that finalizing fills in.
 */
package com.evvizo.mobile.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.WalletItemAssetCatalog;
import com.evvizo.jingitcore.model.wallet.WalletCapability;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.model.wallet.WalletList;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.view.CustomTextView;
import com.evvizo.mobile.view.WalletListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Holds a view model for each WalletItem on which a transfer can be set up. Displays them in a list. A custom
 * view model is constructed for a WalletItem display; a static one is created for a description.
 * 
 * Each WalletItem has a WalletItemAssetCatalog attached, for auxiliary data.
 * 
 *
 */
public final class WalletTransferSourcesFragment extends DataDownloadingFragment {
	/**
	 * The anonymous Object subclass's enclosing class is this fragment, so the tag evaluates to
	 * this class's simple name without a literal string.
	 */
	final static String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	/**
	 * Requirement contract; a list of these is displayed in the GridView.
	 *
	 */
	interface DisplayableData {
		/**
		 * Each value's ordinal is the adapter's row view type, so ITEM is 0 and DESCRIPTION is 1;
		 * adding a value also raises getViewTypeCount.
		 */
		enum DisplayDataType {
			ITEM,
			DESCRIPTION
		}
		DisplayDataType getType();
		/**
		 * Receives the recycled row view, which may be null or of another type, and returns the
		 * view to show.
		 */
		View getView(View v);
		/**
		 * Blocks until the entry's downloads finish; it runs on the worker thread and must
		 * complete before getView, which reads what it stores.
		 */
		void finalizeAssetDownload() throws InterruptedException, ExecutionException ;
	}
	
	/**
	 * Holds a WalletItem and an attached WalletItemAssetset. When made into a View, it constructs a view model for the
	 * item.
	 * 
	 *
	 */
	final class DisplayItemData implements DisplayableData {
		/**
		 * Set to the same future object as the description entry built right after this one, so
		 * both rows wait on one catalog.
		 */
		FutureWebResult<WalletItemAssetCatalog> futureAssetCatalog;
		private WalletItemAssetCatalog assetCatalog;
		private FutureWebResult<Bitmap> cardLogo;
		WalletItem item;
		@Override
		public DisplayDataType getType() {
			return DisplayDataType.ITEM;
		}

		@Override
		public View getView(View v) {
			WalletListItem view;
			// A recycled view is reused only if it is already a WalletListItem; anything else is
			// discarded and a new row is built.
			if (v instanceof WalletListItem) {
				view = (WalletListItem) v;
			} else {
				view = new WalletListItem(getActivity());
			}
			// Rows are display-only: clicks are disabled and any listener left on a recycled view
			// is cleared.
			view.setClickable(false);
			view.setCustomClickListener(null);
			// The date label is the catalog's "datePrefix" copy plus a colon, e.g. "Expires" gives
			// "Expires:"; the logo is passed as its future, not as a loaded bitmap.
			view.setData(item, assetCatalog,
					assetCatalog.getCopyAsset("datePrefix") + ":", cardLogo, false, false);
			return view;
		}

		@Override
		public void finalizeAssetDownload() throws InterruptedException,
				ExecutionException {
			// Blocks on the catalog future; a failed download surfaces here as ExecutionException
			// to the worker, which then commits the group as failed.
			assetCatalog = futureAssetCatalog.get();
			// Only the catalog is waited on; the "retina" card image's bitmap future is stored
			// without calling get().
			cardLogo = assetCatalog.getWalletItemImage("retina").getFutureBitmap();
		}
	}
	
	
	/**
	 * Returns a static description, which is the same for all WalletItems, and only uses the assetCatalog to get a body
	 * 
	 *
	 */
	final class DisplayDescriptionData implements DisplayableData {
		FutureWebResult<WalletItemAssetCatalog> futureAssetCatalog;
		private WalletItemAssetCatalog assetCatalog;
		
		@Override
		public DisplayDataType getType() {
			return DisplayDataType.DESCRIPTION;
		}

		@Override
		public View getView(View v) {
			WalletItemSourceAccountDescription view;
			if (v instanceof WalletItemSourceAccountDescription) {
				view = (WalletItemSourceAccountDescription) v;
			} else {
				view = new WalletItemSourceAccountDescription(getActivity());
			}
			// The text comes from the catalog shared with the item row just above this one.
			view.setDescription(assetCatalog.getCopyAsset("multiTransferAccountBody"));
			return view;
		}

		@Override
		public void finalizeAssetDownload() throws InterruptedException,
				ExecutionException {
			assetCatalog = futureAssetCatalog.get();
		}
	}
	
	/**
	 * Adapter for the GridView listing the items on which a transfer can be set up.
	 * 
	 *
	 */
	private final class WalletTransferSourcesListAdapter extends BaseAdapter {
		private List<DisplayableData> displayData;

		/**
		 * The list is kept by reference, and rows follow its order.
		 */
		public WalletTransferSourcesListAdapter(List<DisplayableData> data) {
			displayData = data;
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "item list adapter data size: " + displayData.size());
		}

		@Override
		public final int getCount() {
			return displayData.size();
		}

		@Override
		public final DisplayableData getItem(int position) {
			return displayData.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final int getItemViewType(int position) {
			// Mapping each row to its type's ordinal lets the GridView recycle views only between
			// rows of the same kind.
			return getItem(position).getType().ordinal();
		}

		@Override
		public final int getViewTypeCount() {
			return DisplayableData.DisplayDataType.values().length;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final DisplayableData data = getItem(position);
			// Row construction is delegated to the entry itself, so the adapter holds no per-type
			// layout logic.
			return data.getView(convertView);
		}
	}
	
	/**
	 * View showing the source account description text.
	 * 
	 *
	 */
	private final class WalletItemSourceAccountDescription extends RelativeLayout {
		private CustomTextView description;
	
		public WalletItemSourceAccountDescription(Context context) {
			super(context);
			// The layout is inflated with this view as its parent, and the text view is cached so
			// setDescription needs no lookup.
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.source_account_description_view, this);
			description = (CustomTextView) findViewById(R.id.source_account_description);
		}
	
		public void setDescription(String desc) {
			description.setText(desc);
		}
	}
	
	WalletCapability capability;
	/**
	 * Null until the first successful download; when the view is recreated on the same fragment
	 * instance, a non-null list skips the download.
	 */
	List<DisplayableData> displayData;
	private GridView accountList;
	private RelativeLayout progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wallet_transfer_sources_list, container, false);
		// Read back from the arguments bundle filled by getNewFragment.
		capability = (WalletCapability) getArguments().getSerializable(
				"capability");
		
		// find views
		progress = (RelativeLayout) v.findViewById(R.id.wallet_transfer_sources_list_progress);
		accountList = (GridView) v.findViewById(R.id.wallet_transfer_sources_list);

		// start download or display
		if (displayData == null) {
			// First creation: show the spinner and build the list off the main thread, because the
			// job blocks on several futures.
			progress.setVisibility(View.VISIBLE);
			final WebGroupHandler handler = new WebGroupHandler();
			final Runnable doWork = new Runnable() {

				@Override
				public void run() {
					CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Downloading display data");
					final FutureWebResult<WalletList> futureWalletList = SessionDataManager
							.getInstance().getWallets();
					// Each future is registered with the handler before it is awaited, so the
					// group that is committed later includes it.
					handler.addRequiredWebRequest(futureWalletList);
					WalletList walletList = null;
					try {
						// If get() throws, walletList stays null, no entries are built, and an
						// empty list reaches the commit below.
						walletList = futureWalletList.get();
					} catch (InterruptedException | ExecutionException e) {
					}
					final List<DisplayableData> displayItems = new ArrayList<DisplayableData>();
					if (walletList != null) {
						// Each source adds two entries in order, item then description, sharing
						// one catalog future; e.g. two sources give item, description, item,
						// description.
						for (WalletCapability.Source source : capability.getSources()) {
							final WalletItem sourceItem = walletList.getWalletItem(source.getItemId());
							final DisplayItemData itemData =  new DisplayItemData();
							itemData.item = sourceItem;
							final FutureWebResult<WalletItemAssetCatalog> futureACatalog = WebAPICommunicator
									.getInstance().resolveAssetCatalogReference(
											sourceItem.getAssetCatalogReference(),
											WalletItemAssetCatalog.class);
							handler.addRequiredWebRequest(futureACatalog);
							itemData.futureAssetCatalog = futureACatalog;
							displayItems.add(itemData);
							final DisplayDescriptionData descriptionData = new DisplayDescriptionData();
							descriptionData.futureAssetCatalog = futureACatalog;
							displayItems.add(descriptionData);
						}
					}

					// onSuccess is the only place the field is assigned, so after a failure
					// displayData stays null and the next onCreateView downloads again.
					final WebGroupCallback callback = new WebGroupCallback() {
						@Override
						public void onSuccess() {
							displayData = displayItems;
							display();
						}

						@Override
						public void onFailure(List<ErrorReason> errors) {
							displayError(errors);
						}

						@Override
						public void onFinish() {
						}
					};
					try {
						// Every catalog is awaited here, so by the time handler.commit runs, each
						// entry's getView can read its catalog.
						for (DisplayableData item : displayItems) {
							item.finalizeAssetDownload();
						}
						handler.commit(callback);
					} catch (InterruptedException | ExecutionException e1) {
						// The first wait that throws skips the remaining waits and commits the
						// group as a failure.
						handler.commitFailure(callback);
					}
				}
			};
			// This returns at once; the view is returned with the spinner visible until a callback
			// fires.
			ThreadHelper.runOnPooledThread(doWork);
		} else {
			display();
		}
		return v;
	}

	@Override
	public void displayError(List<ErrorReason> errors) {
		// since so much is being handled in the work thread, its possible that a
		// callback occurs on a detached fragment
		if (getActivity() == null) {
			return;
		}

		progress.setVisibility(View.GONE);
		super.displayError(errors);
	}

	@Override
	public void setUpActionBarForFragment(ActionBarActivity activity,
			EvvizoNavBar toolbar) {
		toolbar.setTitle(R.string.add_to_wallet_a);
	}

	/**
	 * Assumes data assets are downloaded and ready.
	 */
	public void display() {
		// Callbacks can arrive after the fragment is detached; in that case nothing is shown.
		if (getActivity() == null) {
			return;
		}

		// create list
		progress.setVisibility(View.GONE);
		// A fresh adapter wraps the current list on each call, so calling display() again rebuilds
		// the whole grid.
		final WalletTransferSourcesListAdapter adapter = new WalletTransferSourcesListAdapter(
				displayData);
		accountList.setAdapter(adapter);
	}

	/**
	 * Factory.
	 * 
	 * @param capability
	 *            used by the fragment
	 */
	public static WalletTransferSourcesFragment getNewFragment(
			WalletCapability capability) {
		// The capability travels in the arguments bundle under "capability", which onCreateView
		// reads back; the framework keeps arguments when it recreates a fragment.
		WalletTransferSourcesFragment frag = new WalletTransferSourcesFragment();
		Bundle b = new Bundle();
		b.putSerializable("capability", capability);
		frag.setArguments(b);
		return frag;
	}
}
