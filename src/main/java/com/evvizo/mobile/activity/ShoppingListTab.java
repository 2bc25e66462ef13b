/*
 * Shows one tab of the shopping list: a list of offer rows built from MultiPayoutUtil.DisplayData,
 * or a message when there are none. The tab kind comes from the "tabType" argument or from saved
 * state, and it picks the empty-state wording. The host later calls setOffers, which either binds
 * a new OffersListAdapter or shows the message. Each row shows the brand name, payout text, an
 * expiration line outside the pending tab, and a tile image loaded asynchronously through the
 * image cache. Tapping a row opens offer details through the activity, and the scan-receipt
 * control forwards to the parent fragment.
 */
package com.evvizo.mobile.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.MoneyAssetCatalog;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.EvvizoOfferDetails;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;
import com.evvizo.mobile.util.MultiPayoutUtil;

import java.util.List;

/**
 * Tab page inside a ShoppingList parent that lists either reserved or pending offers. It casts its
 * parent fragment to ShoppingList and its activity to EvvizoMainActivity, so it only works when
 * hosted by those.
 */
public class ShoppingListTab extends Fragment {


    private static final String LOGTAG = ShoppingListTab.class.getSimpleName();

    /**
     * Null until setOffers runs. The item click handler indexes into this field, and setOffers
     * passes the same list to the adapter, so a tapped position always matches the row drawn.
     */
    private List<MultiPayoutUtil.DisplayData> offers;
    /**
     * Set from the newInstance arguments and kept across recreation through onSaveInstanceState
     * under the same "tabType" key. It decides the empty-state text, whether scan-receipt is shown
     * and whether rows show expiration.
     */
    private ShoppingListTabType tabType;

    // Display Fields
    private LinearLayout scanReceipt;
    private ListView lstOffers;
    private LinearLayout containerMessage;
    private TextView txtMessage;

    /**
     * Replaced on every setOffers call and left null when the list is empty.
     */
    private OffersListAdapter offersAdapter;

    /**
     * RESERVED_TAB shows expiration dates and the scan-receipt control once offers exist;
     * PENDING_TAB shows neither.
     */
    public enum ShoppingListTabType{
        RESERVED_TAB,
        PENDING_TAB
    }

    /**
     * The public no-argument constructor lets the fragment framework recreate the tab; all state
     * comes back through the arguments bundle or saved state.
     */
    public ShoppingListTab(){
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.layout_shopping_list_tab, container, false);

        // Saved state is read before the arguments so a recreated tab keeps its type. The
        // arguments path expects creation through newInstance; otherwise getArguments returns null
        // here.
        if(savedInstanceState != null) {
            tabType = (ShoppingListTabType) savedInstanceState.getSerializable("tabType");
        } else {
            tabType = (ShoppingListTabType) getArguments().getSerializable("tabType");
        }

        lstOffers = (ListView) v.findViewById(R.id.lstOffers);
        containerMessage = (LinearLayout) v.findViewById(R.id.containerMessage);
        scanReceipt = (LinearLayout) v.findViewById(R.id.scanReceipt);
        txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        ((TextView) v.findViewById(R.id.txtScanReceipt)).setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());


        lstOffers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the fragment's offers field. The parent is told to skip its
                // next edu step before the activity opens details marked as coming from the
                // shopping cart.
                EvvizoOffer offer = offers.get(position).getOffer();
                Log.d(LOGTAG, "Item selected: " + offer.toString());

                ((ShoppingList) getParentFragment()).skipNextEduStep();
                ((EvvizoMainActivity) getActivity()).loadOfferDetails(OfferDetails.OfferDetailsSource.FROM_SHOPPING_CART, offer);
            }
        });

        scanReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ShoppingList) getParentFragment()).openScanReceipt();
            }
        });

        // This only sets the empty-state wording; showSorry is what makes the message visible.
        switch(tabType) {
            case RESERVED_TAB:
                txtMessage.setText(R.string.sorry_you_dont_have_any_reserved_promotions);
                break;
            case PENDING_TAB:
                txtMessage.setText(R.string.sorry_you_dont_have_any_pending_promotions);
                break;
        }

        return v;
    }

    /**
     * Used for an empty list. INVISIBLE hides scan-receipt but keeps its layout space, unlike
     * GONE.
     */
    public void showSorry(){
        containerMessage.setVisibility(View.VISIBLE);
        txtMessage.setVisibility(View.VISIBLE);
        scanReceipt.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // The type is stored before calling super, under the key onCreateView reads back.
        savedInstanceState.putSerializable("tabType", tabType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Wraps the list handed over by setOffers. Rows are recycled views, so getView sets or resets
     * every field on each call; otherwise a row could keep text, visibility or an image from the
     * offer it showed before.
     */
    public final class OffersListAdapter extends BaseAdapter {
        List<MultiPayoutUtil.DisplayData> offers;

        public OffersListAdapter(List<MultiPayoutUtil.DisplayData> offers) {
            this.offers = offers;
        }

        private MultiPayoutUtil.DisplayData getDisplayData(int position) {
            return offers.get(position);
        }

        @Override
        public int getCount() {
            return offers.size();
        }

        @Override
        public Object getItem(int position) {
            return getDisplayData(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A new row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.layout_shopping_item, parent, false);
            }

            MultiPayoutUtil.DisplayData displayData = getDisplayData(position);

            final TextView txtBrand = (TextView) view.findViewById(R.id.txtBrand);
            final TextView txtPayout1 = (TextView) view.findViewById(R.id.txtPayout1);
            final TextView txtPayout2 = (TextView) view.findViewById(R.id.txtPayout2);
            final TextView txtTimeLeft = (TextView) view.findViewById(R.id.txtTimeLeft);
            final TextView txtPayoutDivider = (TextView) view.findViewById(R.id.txt_payout_divider);

            // Fonts are reapplied on every bind, whether the row is new or recycled.
            txtBrand.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
            txtPayout1.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
            txtPayout2.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
            txtPayoutDivider.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
            txtTimeLeft.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

            EvvizoOffer offer = displayData.getOffer();
            EvvizoOfferDetails details = offer.offerDetails;

            // An offer without details takes the reset path at the bottom of this method.
            if (details != null) {

                String brandString = details.name;
                txtBrand.setText(brandString);

                // With no payouts, all three payout fields are hidden. Otherwise txtPayout1 is
                // shown, and txtPayout2 and the divider are settled after the loop.
                if (displayData.getPayouts().size() == 0) {
                    txtPayout1.setVisibility(View.GONE);
                    txtPayout2.setVisibility(View.GONE);
                    txtPayoutDivider.setVisibility(View.GONE);
                } else {
                    txtPayout1.setVisibility(View.VISIBLE);
                }

                // The first payout goes into txtPayout1 and every later one into txtPayout2. Three
                // payouts therefore leave the third one's text in txtPayout2, and payoutCt ends
                // equal to the payout count.
                int payoutCt = 0;
                for (MultiPayoutUtil.PayoutData payout : displayData.getPayouts()) {
                    TextView payoutField = payoutCt > 0 ? txtPayout2 : txtPayout1;

                    MoneyAssetCatalog assetCatalog = payout.getPayoutAssetCatalog();

                    // Without a catalog the text color is not set, and the display-text argument
                    // below becomes an empty string.
                    if(assetCatalog != null) {
                        payoutField.setTextColor(assetCatalog.getColorAsset("offerDisplayText"));
                    }
                    payoutField.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

                    payoutField.setTextSize(12);

                    payoutField.setText(String.format(EvvizoApplication.getStringy(R.string.earn_offer_item_title),
                            payout.getPayout().getDisplayableAmount(),
                            assetCatalog != null ? assetCatalog.getOfferDisplayText() : ""));
                    payoutCt++;
                }

                // One payout hides the second field and the divider; two or more show both. Zero
                // was handled before the loop.
                if(payoutCt == 1) {
                    txtPayout2.setVisibility(View.GONE);
                    txtPayoutDivider.setVisibility(View.GONE);

                } else if (payoutCt > 1) {
                    txtPayout2.setVisibility(View.VISIBLE);
                    txtPayoutDivider.setVisibility(View.VISIBLE);
                }

                String expirationString = offer.getFormattedExpirationDate();
                // Pending rows never show an expiration. Other rows show the prefix followed by
                // the date, or an empty string when there is no date, so a recycled row never
                // keeps old text.
                if(tabType != ShoppingListTabType.PENDING_TAB  && expirationString != null) {
                    expirationString = getResources().getString(R.string.expiration_prefix) + expirationString;
                } else {
                    expirationString = "";
                }

                txtTimeLeft.setText(expirationString);

                final ImageView imgOffer = (ImageView) view.findViewById(R.id.imgOfferPhoto);
                // The image is hidden until its bitmap arrives. The URL is stored as the view's
                // tag so late callbacks can tell whether the view has since been rebound to
                // another offer.
                imgOffer.setVisibility(View.INVISIBLE);
                final String brandPhotoURL = offer.getTileImageURI();
                imgOffer.setTag(brandPhotoURL);

                if (brandPhotoURL != null) {

                    // The Handler is created on the thread running getView, the UI thread, so
                    // callbacks touch views there. Each callback first compares the tag with this
                    // URL and drops results for a view now showing a different offer.
                    ImageCacheSingleton.getImageFuture(brandPhotoURL)
                            .getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback<Bitmap>() {
                                @Override
                                public void doWhenReady(Bitmap result) {
                                    if (!brandPhotoURL.equals(imgOffer.getTag())) {
                                        return;
                                    }
                                    imgOffer.setImageBitmap(result);
                                    imgOffer.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void doIfWaiting() {
                                    if (!brandPhotoURL.equals(imgOffer.getTag())) {
                                        return;
                                    }
                                    // While the image is still loading, the old bitmap is cleared
                                    // so the previous offer's image is not shown in this row.
                                    imgOffer.setImageBitmap(null);
                                }
                            });

                }


            } else {
                // Every field is reset for a recycled view. Clearing the tag makes any pending
                // image callback for an earlier URL ignore its result. The parent's notification
                // view shows an error each time such a row is bound.
                txtBrand.setText("");
                txtPayout1.setVisibility(View.GONE);
                txtPayout2.setVisibility(View.GONE);
                txtPayoutDivider.setVisibility(View.GONE);
                txtTimeLeft.setText("");
                View staleImg = view.findViewById(R.id.imgOfferPhoto);
                staleImg.setVisibility(View.INVISIBLE);
                staleImg.setTag(null);
                ((ShoppingList) getParentFragment()).getNotificationView().showError(
                        EvvizoApplication.getStringy(R.string.oops),
                        EvvizoApplication.getStringy(R.string.we_cant_find_this_offer));
            }

            return view;
        }
    }

    /**
     * This touches the views, so it must run after onCreateView, and the list must not be null.
     * For example, 0 offers clears the adapter and calls showSorry; 3 offers hides the message,
     * binds a new adapter and, on the reserved tab only, shows scan-receipt. On the pending tab
     * scan-receipt visibility is left as it was.
     */
    public void setOffers(List<MultiPayoutUtil.DisplayData> offers) {
        this.offers = offers;
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Finished loading offers. Displaying list of " + offers.size() + " offers.");

        offersAdapter = null;
        if(this.offers.size() > 0) {
            offersAdapter = new OffersListAdapter(this.offers);

            containerMessage.setVisibility(View.GONE);

            lstOffers.setAdapter(offersAdapter);

            if(tabType == ShoppingListTabType.RESERVED_TAB) {
                scanReceipt.setVisibility(View.VISIBLE);
            }

            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Displaying " + offersAdapter.getCount() + " offers");

        } else {
            lstOffers.setAdapter(null);
            showSorry();
        }
    }

    /**
     * Stores the type under "tabType" so onCreateView can read it back, including after the
     * framework recreates the fragment.
     */
    public static ShoppingListTab newInstance(ShoppingListTabType tabType) {
        ShoppingListTab instance = new ShoppingListTab();
        Bundle b = new Bundle();
        b.putSerializable("tabType", tabType);
        instance.setArguments(b);
        return instance;
    }


}
