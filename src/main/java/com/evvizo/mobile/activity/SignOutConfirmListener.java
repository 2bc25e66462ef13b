package com.evvizo.mobile.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.SessionDataManager;

/**
 * Fired when the user presses the button for sign out
 */
final class SignOutConfirmListener implements DialogInterface.OnClickListener {
	private final EvvizoMainActivity activity;
	
	SignOutConfirmListener(final EvvizoMainActivity mainActivity) {
		activity = mainActivity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {  // sign out confirmed
		// The dialog is dismissed before logging out.
		dialogInterface.dismiss();
		CrashlyticsHelper.log(Log.DEBUG, EvvizoMainActivity.LOGTAG, "Signing out of the account");
		SessionDataManager.getInstance().logOut(activity);
		final Intent callingIntent = EvvizoFirstChoice.newIntent(activity);
		
		activity.startActivity(callingIntent);
		// The activity is finished, so back from the first-choice screen does not return here.
		activity.finish();  // call finish to finalize activity which will not be displayed anymore
	}
}
