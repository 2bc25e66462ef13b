package com.evvizo.mobile.activity;

import android.support.v7.app.ActionBarActivity;

import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.mobile.ErrorHandlingActivity;

import java.util.List;

/**
 * This is the base fragment class for the customized framework.
 */
public class EvvizoBaseFragmentActivity extends ActionBarActivity implements ErrorHandlingActivity {

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Display the error in a pop-up dialog to the user.
     */
    @Override
    public final void displayError(final List<FutureWebResult.ErrorReason> aErrorList, final Runnable pOnPositiveClick) {
        // This delegates to the shared static version so both base classes show the same error
        // dialogs. Unlike EvvizoBaseActivity, this class does not defer startActivity.
        EvvizoBaseActivity.displayError(this, aErrorList, pOnPositiveClick);
    }
}
