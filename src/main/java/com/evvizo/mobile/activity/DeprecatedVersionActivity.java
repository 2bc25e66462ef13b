/*
 * Logs a warning, shows a single-button layout and, on tap, opens this app's own store listing
 * through a market URI.
 */
package com.evvizo.mobile.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.R;
import com.evvizo.mobile.view.CustomButton;

public class DeprecatedVersionActivity extends EvvizoBaseActivity {
	
	private static final String LOGTAG = DeprecatedVersionActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashlyticsHelper.log(Log.WARN, LOGTAG, "Showing deprecated version to the user");
		setContentView(R.layout.activity_deprecatedversion);
		
		CustomButton btn = (CustomButton)findViewById(R.id.visit_market_button);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String appPackageName = getApplicationContext().getPackageName();
				// The market scheme lets whatever store app is installed open the listing for the
				// running package.
				Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				try {
					startActivity(marketIntent);
					// Finishes only after the store opened; if no app handles the URI the warning
					// is logged and the screen stays.
					finish();
				} catch (ActivityNotFoundException e) {
					CrashlyticsHelper.log(Log.WARN, LOGTAG, "No application available to open the store listing");
				}
			}
		});
	}
	
}
