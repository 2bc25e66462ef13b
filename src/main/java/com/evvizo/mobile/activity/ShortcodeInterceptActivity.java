/*
 * Entry point for incoming shortcode links: stores the link's data URI as the active shortcode,
 * then routes the user onward and finishes without UI of its own. With the lobby loaded and a
 * profile present it opens the main activity at the root channel. With no profile it refreshes the
 * login first. If the lobby is not loaded it opens Splash.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.auth.LoginManager;

public class ShortcodeInterceptActivity extends Activity {

    private static final String LOGTAG = ShortcodeInterceptActivity.class.getSimpleName();

    public ShortcodeInterceptActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        Log.d("shortcutviafingerprint", "Intent Data: " + intent.getData());
        // A missing URI leaves any stored active shortcode untouched here.
        if(intent.getData() != null) {
            AppPreferences.getAppPreferences().setActiveShortcode(intent.getData());
        }

        if(EvvizoCore.getInstance().isLobbyLoaded()) {
            if (SessionDataManager.getInstance().getProfile() != null) {
                startActivity(EvvizoMainActivity.newIntentRootChannel(ShortcodeInterceptActivity.this));

            } else {
                // finish() below does not wait for this callback. On success it opens the main
                // activity; on failure it logs the failure and opens Splash.
                LoginManager.refreshLogin(new WebCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        startActivity(EvvizoMainActivity.newIntentRootChannel(ShortcodeInterceptActivity.this));
                        finish();
                    }

                    @Override
                    public void onFailure(FutureWebResult.ErrorReason error, String message) {
                        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failure resolving shortcode.");
                        startActivity(new Intent(ShortcodeInterceptActivity.this, Splash.class));
                    }
                });
            }


        } else {
            startActivity(new Intent(ShortcodeInterceptActivity.this, Splash.class));

        }

        finish();

    }
}
