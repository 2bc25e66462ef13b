/*
 * Lets the user choose which offers for one retailer a receipt covers, then submits that choice.
 * onCreate reads the offers, receipt file, retailer id and two URLs from the intent extras. It
 * starts the receipt upload and keeps the offers whose retailer list contains the retailer id. The
 * upload callback stores the returned image location, and the Finish handler sends it to
 * submitOffer with the offers the list rows have put into the shared selectedOffers list. A fully
 * accepted submit opens SubmitOffer, and that screen's result code 100 is passed back to this
 * activity's caller.
 */
package com.evvizo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.EvvizoOfferStatus;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.EvvizoRetailers;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.api.EvvizoAPICommunicator;
import com.evvizo.mobile.dialog.edustep.ConfirmOffersEdustepDialog;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.subview.NotificationView;
import com.evvizo.mobile.util.MultiPayoutUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Allows the user to check all offers that were paid
 */
public class SelectOffers extends EvvizoBaseActivity{
	private static final String LOGTAG = SelectOffers.class.getSimpleName();

	ListView lstOfferItems;
	EvvizoNavBar navBarTop;
	Button btnFinish;
	ProgressBar prgSpinner;
	/**
	 * Full offer list from the intent extras. It is read once in onCreate and filtered into
	 * offersWithRetailer.
	 */
	ArrayList<EvvizoOffer> offers;
	/**
	 * Offers the user has ticked. Row click handlers add and remove entries, getView reads it to
	 * restore checkbox state, and the Finish handler submits it.
	 */
	ArrayList<EvvizoOffer> selectedOffers;
	/**
	 * Offers whose retailers include retailerId. An offer is appended once for each matching
	 * retailer entry, so an offer that lists the same id twice appears twice.
	 */
	ArrayList<EvvizoOffer> offersWithRetailer;
    NotificationView notificationView;

	//Need to intialize on start
    File fileName;
    int retailerId;
    String receiptSubmitUrl;
    String offerSubmitUrl;
    /**
     * Server location of the uploaded receipt. The upload callback sets it, it stays null until a
     * non-null result arrives, and it is sent with the selected offers on Finish.
     */
    String imageLocation;
    byte[] pictureData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_offer);

        //initialize any necessary components
    	lstOfferItems = (ListView)findViewById(R.id.lstOfferItems);
    	navBarTop = (EvvizoNavBar)findViewById(R.id.select_offer_nav_bar);
    	btnFinish = (Button)findViewById(R.id.btnFinishSelect);
    	prgSpinner = (ProgressBar)findViewById(R.id.prgSpinnerSelectOffers);
        notificationView = (NotificationView)findViewById(R.id.select_offer_notification_view);
    	
    	// Finish starts disabled. Checking a row enables it, and it is disabled again when the
    	// selection becomes empty.
    	btnFinish.setEnabled(false);
    	
    	// extract info from intent
    	Intent inIntent = getIntent();
    	Bundle extras = inIntent.getExtras();
    	offers = (ArrayList<EvvizoOffer>)extras.get("offers");
    	fileName = (File)extras.get("filename");
    	retailerId = extras.getInt("retailerId");
        offerSubmitUrl = extras.getString("offerSubmitUrl");
    	receiptSubmitUrl = extras.getString("receiptSubmitUrl");
    	pictureData = extras.getByteArray("pictureData");

        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "There is an external sdcard present");
        try {
            // The upload runs asynchronously. imageLocation is set only when the callback gets
            // non-null data, so after a failure it stays unset and Finish is kept hidden.
            WebAPICommunicator.getInstance().putScannedImage(receiptSubmitUrl, fileName, new WebCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    // With null data the upload is reported as failed.
                    if (data != null) {
                        imageLocation = data;
                        prgSpinner.setVisibility(View.GONE);
                        btnFinish.setVisibility(View.VISIBLE);
                    } else {
                        notificationView.showError(getString(R.string.upload_failed_title), getString(R.string.upload_failed_message));
                        navBarTop.bringToFront();
                        prgSpinner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(FutureWebResult.ErrorReason errorReason, String status) {
                    // Spinner is turned off after the error is shown, and Finish stays hidden
                    // because there is no image location to submit.
                    displayError(Arrays.asList(errorReason), null);
                    // turn off loading spinner
                    prgSpinner.setVisibility(View.GONE);
                    btnFinish.setVisibility(View.GONE);
                }
            });
        } catch (FileNotFoundException e) {
            notificationView.showError(getString(R.string.upload_failed_title), getString(R.string.upload_failed_message));
            navBarTop.bringToFront();

            // turn off loading spinner
            prgSpinner.setVisibility(View.GONE);
            btnFinish.setVisibility(View.GONE);
            e.printStackTrace();
        }

        selectedOffers = new ArrayList<EvvizoOffer>();
        offersWithRetailer = new ArrayList<EvvizoOffer>();


        // This runs right after the upload is started, so it only shows Finish if imageLocation is
        // already set at this point. Otherwise the upload callback shows it when the location
        // arrives.
        if (imageLocation != null && !imageLocation.equals("")) {
            // turn off loading spinner
            prgSpinner.setVisibility(View.GONE);
            btnFinish.setVisibility(View.VISIBLE);
        }

        // Only show offers for retailers selected
        for (EvvizoOffer o: offers) {
            for (EvvizoRetailers r: o.offerDetails.retailers) {
                if (r.id == retailerId) {
                    offersWithRetailer.add(o);
                }
            }
        }

    	//add listeners
    	lstOfferItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			/*
			 * Called when a user has tapped on an item in the list.
			 * 
			 */
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});

    	// Submits the current selectedOffers together with imageLocation to offerSubmitUrl. The
    	// response decides between showing an error and moving on to SubmitOffer.
    	btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //disable the finish button so we don't run more blocking queries
                btnFinish.setEnabled(false);

                //SUBMIT!
                EvvizoAPICommunicator.getInstance().submitOffer(offerSubmitUrl, imageLocation, retailerId, selectedOffers, new WebCallback<List<EvvizoOfferStatus>>() {
                    @Override
                    public void onSuccess(List<EvvizoOfferStatus> statusList) {
                        List<Integer> errorIds = new ArrayList<Integer>();
                        List<Integer> expiredIds = new ArrayList<Integer>();
                        ArrayList<EvvizoOffer> successOffers = new ArrayList<EvvizoOffer>();

                        // Each status is matched against selectedOffers by offerDetails.id, and
                        // only a SUCCESS status adds the matching offer to successOffers. An ERROR
                        // status goes into errorIds and also passes through the else branch, where
                        // it adds nothing because its status is not SUCCESS.
                        for (EvvizoOfferStatus status : statusList) {
                            String statusT = status.getStatus();
                            int id = status.getId();
                            if ("ERROR".equals(statusT)) {
                                errorIds.add(id);
                            }
                            if ("EXPIRED".equals(statusT)) {
                                expiredIds.add(id);
                            } else {
                                // This offer was accepted, add it to the list
                                for (EvvizoOffer o : selectedOffers) {
                                    if ((o.offerDetails.id == id) && (statusT.equals("SUCCESS"))) {
                                        successOffers.add(o);
                                    }
                                }
                            }
                        }


                        // Errors take priority over expirations: a response with one ERROR and one
                        // EXPIRED shows the generic submit error. Only when both lists are empty
                        // does the flow go on to SubmitOffer with the accepted offers. Both error
                        // branches re-enable Finish so the user can change the selection and
                        // retry.
                        if (errorIds.size() > 0) {
                            notificationView.showError(getString(R.string.upload_failed_title), getString(R.string.offer_submit_error_message));
                            navBarTop.bringToFront();

                            // turn off loading spinner
                            prgSpinner.setVisibility(View.GONE);
                            btnFinish.setEnabled(true);
                            btnFinish.setVisibility(View.VISIBLE);
                        } else if (expiredIds.size() > 0) {
                            notificationView.showError(getString(R.string.upload_failed_title), getString(R.string.offer_submit_expired_message));
                            navBarTop.bringToFront();

                            // turn off loading spinner
                            prgSpinner.setVisibility(View.GONE);
                            btnFinish.setVisibility(View.VISIBLE);
                            btnFinish.setEnabled(true);
                        } else {
                    		//this is the end--return to the submit offers screen
                    		prgSpinner.setVisibility(View.GONE);

                            // Request code 0 is not checked in onActivityResult, which looks only
                            // at the result code.
                            startActivityForResult(SubmitOffer.newIntent(SelectOffers.this, successOffers), 0);
                    	}
                    }

                    @Override
                    public void onFailure(FutureWebResult.ErrorReason errorReason, String status) {
                        // A transport or server failure goes through displayError instead of the
                        // notification view. Finish is then shown and re-enabled so the same
                        // selection can be sent again.
                        displayError(Arrays.asList(errorReason), null);
                        // turn off loading spinner
                        prgSpinner.setVisibility(View.GONE);
                        btnFinish.setVisibility(View.VISIBLE);
                        btnFinish.setEnabled(true);
                    }
                });
			}
		});

        //fill in the list view
        downloadAndDisplay();

        //more intialization
        btnFinish.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());

        AppPreferences appPreferences = AppPreferences.getAppPreferences();
        // The confirm-offers tutorial dialog opens on top of the list only while this preference
        // is set.
        if (appPreferences.getShowConfirmOffersEdustep()) {
            new ConfirmOffersEdustepDialog(this).show();
        }

        // The top nav bar acts as the action bar, which is why error paths bring it to the front
        // after showing a notification.
        setSupportActionBar(navBarTop);
        getSupportActionBar().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        unblockDisplay();
        //log this as viewing the select offer screen
        FlurryAgent.logEvent(getString(R.string.flurry_event_offer_select));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session here, and onStop ends it, so each visible period of the
        // screen is one session.
        SessionDataManager.initiateFlurry(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionDataManager.killFlurry(this);
    }

    /**
     * Returns an intent to be used to start this activity.
     */
	public static Intent newIntent(Context context,
                                   ArrayList<EvvizoOffer> offersInputs,
                                   int retailerIdInput,
                                   String receiptSubmitUrlInput,
                                   File filenameInput,
                                   String offerSubmitUrlInput) {
        // Writes the extras under the same keys that onCreate reads. The offer list and the File
        // go in as serializable extras.
        Intent i = new Intent(context, SelectOffers.class);
        i.putExtra("filename", filenameInput);
        i.putExtra("retailerId", retailerIdInput);
        i.putExtra("receiptSubmitUrl", receiptSubmitUrlInput);
        i.putExtra("offers", offersInputs);
        i.putExtra("offerSubmitUrl", offerSubmitUrlInput);

        return i;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Result code 100 means SubmitOffer completed. Its success offers are copied into a new
    	// intent and returned with the same code, and this activity finishes so the caller
    	// receives them directly. Any other result code leaves this screen open.
    	if (resultCode == 100) {
    		//Process was completed successfully
    		ArrayList<EvvizoOffer> successOffers = (ArrayList<EvvizoOffer>) data.getExtras().get("successoffers");
    		Intent returnIntent = new Intent();
    		returnIntent.putExtra("successoffers", successOffers);
    		setResult(100, returnIntent);
    		finish();
    	}
    	
    }
    
    /*
     * Fills the list with the offers for the selected retailer
     */
    private void downloadAndDisplay() {
    	// Each offer is wrapped in a DisplayData with only the offer set. The adapter reads
    	// nothing else from it.
    	List<MultiPayoutUtil.DisplayData> displayData = new ArrayList<MultiPayoutUtil.DisplayData>();
        for(EvvizoOffer o: offersWithRetailer) {
            MultiPayoutUtil.DisplayData dd = new MultiPayoutUtil.DisplayData();
            dd.setOffer(o);
            displayData.add(dd);
        }
        OfferItemListAdapter listAdapter = new OfferItemListAdapter(SelectOffers.this, displayData);
        lstOfferItems.setAdapter(listAdapter);
    }
    
    /*
     * Contains a completed set of offers to get complete payouts in a list
     */
    public final class OfferItemListAdapter extends BaseAdapter {
        Context context;
        List<MultiPayoutUtil.DisplayData> offers;

        public OfferItemListAdapter(Context inputContext, List<MultiPayoutUtil.DisplayData> offerList) {
            this.context = inputContext;
            this.offers = offerList;
        }

        @Override
        public int getCount() {
            return offers.size();
        }

        @Override
        public Object getItem(int position) {
            return offers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as item ids, so the ids change if the list changes.
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final View view;
            // Recycled rows are reused. Every view property set below must therefore be set on
            // every call, or a row would keep values from the offer it showed before.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.evvizo_offer_item, viewGroup, false);
            } else {
                view = convertView;
            }

            final MultiPayoutUtil.DisplayData offerData = offers.get(i);


            TextView txtOfferName = (TextView)view.findViewById(R.id.txtOfferName);

            if (offerData.getOffer().offerDetails != null) {
                txtOfferName.setText(offerData.getOffer().offerDetails.name);
                txtOfferName.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

                final ImageView imgOffer = (ImageView)view.findViewById(R.id.imgOfferIcon);
                // The icon is hidden until this row's bitmap arrives, so a recycled row does not
                // briefly show the previous offer's image.
                imgOffer.setVisibility(View.INVISIBLE);

                //show the checkbox, checked if the offer is already selected
                final CheckBox cbxOffer = (CheckBox)view.findViewById(R.id.cbxOfferMonetized);
                // The checkbox is disabled and not clickable, so taps go to the row's click
                // listener. That listener toggles the box and keeps selectedOffers in step.
                cbxOffer.setEnabled(false);
                cbxOffer.setClickable(false);
                cbxOffer.setVisibility(View.VISIBLE);

                // The checkbox is reset first because a recycled row may still be checked. It is
                // then checked when any selected offer has the same offerDetails.id.
                cbxOffer.setChecked(false);
                for (EvvizoOffer o: selectedOffers) {
                    if (offerData.getOffer().offerDetails.id == o.offerDetails.id) {
                        cbxOffer.setChecked(true);
                        break;
                    }

                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new checked state decides the action: when checked, the offer is
                        // appended and Finish is enabled. When unchecked, the offer is removed if
                        // present, and Finish is disabled once the list is empty.
                        cbxOffer.setChecked(!cbxOffer.isChecked()); //toggle the checkbox

                        EvvizoOffer offer = offerData.getOffer();
                        if(cbxOffer.isChecked()) {
                            //add to the selected list
                            selectedOffers.add(offer);
                            btnFinish.setEnabled(true);
                        } else {
                            if(selectedOffers.contains(offer)) {
                                selectedOffers.remove(offer);
                            }

                            //if there are no more selected, disable the finish button
                            if(selectedOffers.size() == 0) {
                                btnFinish.setEnabled(false);
                            }
                        }
                    }
                });

                final String brandImageURL = offerData.getOffer().getTileImageURI();
                // The tag records which URL this view currently expects. If the view is recycled
                // for another row before the download ends, onComplete sees a different tag and
                // skips the bitmap.
                imgOffer.setTag(brandImageURL);

                // With no tile URL the icon simply stays invisible.
                if (brandImageURL != null) {
                    ImageCacheSingleton.getImage(brandImageURL, new ImageCacheSingleton.OnCompleteListener() {
                        @Override
                        public void onComplete(Bitmap bitmap) {
                            if (brandImageURL.equals(imgOffer.getTag())) {
                                imgOffer.setImageBitmap(bitmap);
                                imgOffer.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure() {
                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Failed to get offer image.");
                        }
                    });
                }
            } else {
                // When the offer has no details, this shows an error, and the row is returned
                // without its name, checkbox state or click handler being set.
                notificationView.showError(getString(R.string.upload_failed_title), getString(R.string.offer_get_error_message));
                navBarTop.bringToFront();
            }
            return view;
        }
    }
}
