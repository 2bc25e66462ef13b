/*
 * Signs the user in from a token: either stores a new token pair or trades the stored refresh
 * token for a new access token. Both paths set the access token and then converge in
 * getProfileData, which loads the profile into the session and reports to the caller's chain
 * callback. The caller hears success as soon as the profile is stored. Push registration starts
 * after that and only logs its outcome.
 */
package com.evvizo.mobile.auth;

import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.jingitcore.networking.AuthToken;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.api.EvvizoAPICommunicator;

public final class LoginManager {

    /**
     * The anonymous subclass's enclosing class is LoginManager, so the tag resolves to
     * "LoginManager".
     */
    static final String LOGTAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /**
     * Without a refresh token, failure is reported at once with a null reason and body. If the
     * refresh fails, both onFailure and onFinish are called here. If it succeeds, only the access
     * token is replaced and the stored refresh token is kept; onFinish then comes from the profile
     * request.
     */
    public static void refreshLogin(final WebCallback<Void> chainCallback) {
        final String refreshToken = EvvizoCore.getInstance().getRefreshToken();
        boolean canRefresh = canRefresh();

        if (canRefresh) {
            // Refresh session
            WebAPICommunicator.getInstance().refreshAuthToken(refreshToken, new WebCallback<AuthToken>() {
                @Override
                public void onSuccess(final AuthToken result) {
                    EvvizoCore.getInstance().setUserAccessToken(result.getAccessToken());
                    getProfileData(chainCallback);
                }

                @Override
                public void onFailure(FutureWebResult.ErrorReason reason, String body) {
                    chainCallback.onFailure(reason, body);
                    chainCallback.onFinish();
                }
            });
        } else {
            chainCallback.onFailure(null, null);
            chainCallback.onFinish();
        }
    }

    /**
     * True only for a non-null, non-empty stored refresh token, so an empty string returns false.
     */
    public static boolean canRefresh() {
        String refreshToken = EvvizoCore.getInstance().getRefreshToken();
        return refreshToken != null && !refreshToken.isEmpty();
    }

    /**
     * Finalizes login.
     *
     * @param authToken     authentication token instance
     * @param chainCallback login callback instance
     */
    public static void finalizeLogin(final AuthToken authToken, final WebCallback<Void> chainCallback) {
        EvvizoCore.getInstance().setUserAccessToken(authToken.getAccessToken());
        EvvizoCore.getInstance().saveRefreshToken(authToken.getRefreshToken());

        AppPreferences.getAppPreferences().saveLastAuthenticated();

        getProfileData(chainCallback);
    }

    /**
     * On success the profile is stored in the session, its ID is saved as the last used user, and
     * success is signalled with null. Push registration starts only after that. onFinish is
     * forwarded from the profile request itself, so it does not wait for push registration.
     */
    private static void getProfileData(final WebCallback<Void> chainCallback) {
        WebAPICommunicator.getInstance().getProfile(new WebCallback<Profile>() {
            @Override
            public void onSuccess(final Profile profile) {
                SessionDataManager.getInstance().setProfile(profile);

                // Update last used user ID
                AppPreferences.getAppPreferences().saveUserId(profile.getId());

                // Success is reported before push registration begins, so the caller never waits
                // for a push failure or learns of one.
                chainCallback.onSuccess(null);

                EvvizoAPICommunicator.getInstance().registerForPush(new WebCallback<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                        CrashlyticsHelper
                            .log(Log.INFO, LOGTAG, "User " + profile.getId() + " successfully registered for push");
                    }

                    @Override
                    public void onFailure(FutureWebResult.ErrorReason reason, String body) {
                        // Failed registering for push notification, log
                        CrashlyticsHelper
                            .log(Log.ERROR, LOGTAG, "User " + profile.getId() + " failed to register for push");
                        CrashlyticsHelper
                            .log(Log.ERROR, LOGTAG, "Push registration failure: " + reason + ", body: \"" + body + "\"");
                        // A fresh RuntimeException is passed so the log entry carries a stack
                        // trace.
                        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to register for push notification",
                            new RuntimeException());
                    }
                });
            }

            @Override
            public void onFailure(final FutureWebResult.ErrorReason reason, final String body) {
                chainCallback.onFailure(reason, body);
            }

            @Override
            public void onFinish() {
                chainCallback.onFinish();
            }
        });
    }
}
