/*
 * Confirmation screen shown after offers are submitted. onCreate reads the offer list passed by
 * newIntent under "offers", sets each offer's state to PENDING, marks it dirty and expires cached
 * wallet data. The Done button, toolbar item 1 and the back button all end in finishSucccessfully,
 * which returns the list under "successoffers" with result code 100. onStart and onStop bracket a
 * Flurry session, and touches are swallowed while the base class reports the display as blocked.
 */
package com.evvizo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.view.CustomButton;

import java.util.ArrayList;

public class SubmitOffer extends EvvizoBaseActivity {
    private TextView txtSending;
    private TextView txtForScanning;
    private TextView txtNotify;
    private ArrayList<EvvizoOffer> offers;
    private EvvizoNavBar toolbar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submitoffers_auto);

        txtSending = (TextView)this.findViewById(R.id.txtSending);
        txtForScanning = (TextView)this.findViewById(R.id.txtForScanning);
        txtNotify = (TextView)this.findViewById(R.id.txtNotify);

        this.toolbar = (EvvizoNavBar)this.findViewById(R.id.evvizoActionBar);
        final CustomButton button = (CustomButton) this.findViewById(R.id.btnDone);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is removed before finishing, so a fast second tap cannot
                        // call finishSucccessfully again.
                        button.setOnClickListener(null);
                        finishSucccessfully();
                    }
                });

        // Requires the launching intent to carry extras with an ArrayList under "offers", as
        // newIntent provides. getExtras returns null for an intent without extras, and the cast
        // takes the stored type on trust.
        this.offers = (ArrayList<EvvizoOffer>)getIntent().getExtras().get("offers");
        for(EvvizoOffer offer : offers) {
        	// Only the local objects change here: each gets the PENDING state string and is
        	// flagged by markDirty. The loop makes no network call.
        	offer.offerDetails.state = "PENDING";
        	offer.markDirty();
        }

        SessionDataManager.getInstance().expireWalletData();

        toolbar.setTitle(R.string.submitted_offers);
        toolbar.setOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSucccessfully();
            }
        });
        setSupportActionBar(toolbar);
        this.getSupportActionBar().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        unblockDisplay();
        FlurryAgent.logEvent(this.getString(R.string.flurry_view_progress));

        this.txtSending.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        this.txtForScanning.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
        this.txtNotify.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionDataManager.initiateFlurry(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionDataManager.killFlurry(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
        // While the display is blocked, every touch is consumed by returning true and never
        // reaches the views. Otherwise it is dispatched normally.
        if(!isDisplayBlocked()) {
            return super.dispatchTouchEvent(pEvent);
        } else {
            return isDisplayBlocked();
        }
    }

    /**
     * Creates the intent for starting this screen with the submitted offers.
     *
     * @param pContext The applications context.
     * @return An intent object ready to use for starting the submitted offers screen.
     */
    public static Intent newIntent(Context pContext, ArrayList<EvvizoOffer> offers) {
        Intent intent = new Intent(pContext, SubmitOffer.class);
        intent.putExtra("offers", offers);
        return intent;
    }

    /**
     * This will finish the activity and return the submitted offers to the calling activity.
     */
    final void finishSucccessfully() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("successoffers", offers);
        // Result code 100 is a plain number, so the caller must test for 100, not RESULT_OK. The
        // list returned is the offers field, whose entries were marked PENDING in onCreate.
        setResult(100, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same finish, so the caller still receives the result.
        this.finishSucccessfully();
    }

}
