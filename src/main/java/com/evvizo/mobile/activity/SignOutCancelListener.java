/*
 * Handles the sign-out dialog's cancel button by dismissing the dialog and clearing the activity
 * menu's multiTapPreventer flag.
 */
package com.evvizo.mobile.activity;

import android.content.DialogInterface;

final class SignOutCancelListener implements DialogInterface.OnClickListener {
	private final EvvizoMainActivity activity;
	
	SignOutCancelListener(final EvvizoMainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {  // user cancels signing out
		dialogInterface.dismiss();
		// Resets the same flag that toggleMenu clears whenever the menu opens or finishes closing.
		activity.mMenu.multiTapPreventer = false;
	}
}
