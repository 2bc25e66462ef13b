/*
 * Turns a shortcode link into the screen it points to. The shortcode is the fragment part of the
 * Uri given to newInstance. It is resolved by three chained server calls, each sending the current
 * location: shortcode to redirect URL, redirect URL to a channel result, then the channel's
 * experience URL to an engagement or an offer. On success the fragment removes itself and asks
 * EvvizoMainActivity to load the engagement or offer details. Failures show either a shortcode
 * message with a dialog that reloads the top fragment, or a generic error.
 */
package com.evvizo.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.ExperienceType;
import com.evvizo.jingitcore.model.JChannelRedirectorResult;
import com.evvizo.jingitcore.model.JRedirectorResult;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.location.LocationAwareFragment;
import com.evvizo.mobile.subview.EvvizoNavBar;

import java.util.Arrays;

public final class ShortcodeResolver extends LocationAwareFragment {

    /**
     * An anonymous subclass's enclosing class supplies the simple name "ShortcodeResolver" without
     * writing the class literal.
     */
    final static String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Holds the Uri's fragment part, set in onCreateView and sent in the first server call.
     */
    private String resolvedShortcode = null;

    /**
     * The Uri is stored as a Parcelable under "shortcodeUri", the key onCreateView checks.
     */
    public static ShortcodeResolver newInstance(Uri shortcodeUri) {
        ShortcodeResolver sc = new ShortcodeResolver();

        Bundle b = new Bundle();
        b.putParcelable("shortcodeUri", shortcodeUri);

        sc.setArguments(b);
        return sc;
    }

    /**
     * Left empty so this screen makes no action bar changes.
     */
    @Override
    public void setUpActionBarForFragment(ActionBarActivity activity, EvvizoNavBar navBar) {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_shortcode_resolver, container, false);

        // Stays false unless a Uri with a non-null fragment part is found, which sends control to
        // the else branch below.
        boolean resolveShortcode = false;

        Bundle b = getArguments();
        if(b != null && b.containsKey("shortcodeUri")) {
            Object shortcodeUriObj = b.get("shortcodeUri");

            // Only a Uri value is accepted. For example, a Uri ending in "#abc" gives the fragment
            // "abc" and resolution starts, while a Uri with no '#' part gives null.
            if(shortcodeUriObj != null && shortcodeUriObj instanceof Uri) {
                Uri shortcodeUri = (Uri) b.get("shortcodeUri");
                Log.d("shortcodefrag", "Intent Data (Uri): " + shortcodeUri);

                resolvedShortcode = shortcodeUri.getFragment();

                if (resolvedShortcode != null) {
                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Uri fragment (Resolved Shortcode): " + resolvedShortcode);
                    resolveShortcode = true;
                }
            }
        }

         if (resolveShortcode) {

            // Resolution starts from onCreateView, so every view creation resolves again. The
            // location comes from the mLocationProvider of LocationAwareFragment and is read
            // afresh for each call in the chain.
            WebAPICommunicator.getInstance().resolveShortcode(
                    resolvedShortcode,
                    mLocationProvider.getLocation(),
                    new WebCallback<JRedirectorResult>() {

                        public void onSuccess(JRedirectorResult result) {
                            // The first result's next URL is the input to the second call.
                            String resolvedRedirection = result.getNextUrl();

                            WebAPICommunicator.getInstance().resolveRedirection(
                                    resolvedRedirection,
                                    mLocationProvider.getLocation(),
                                    new WebCallback<JChannelRedirectorResult>() {

                                        public void onSuccess(final JChannelRedirectorResult channelResult) {

                                            // The active shortcode is cleared as soon as the
                                            // channel resolves, before the experience is fetched,
                                            // so a failure further down still leaves it cleared.
                                            AppPreferences.getAppPreferences().clearActiveShortcode();

                                            // STANDARD and CHECKIN share one path, with the
                                            // check-in flag true only for CHECKIN. OFFER fetches
                                            // an offer. Any other type is reported as an invalid
                                            // code.
                                            switch (channelResult.type()) {
                                                case STANDARD:
                                                case CHECKIN:




                                                    WebAPICommunicator.getInstance().getEngagementWithURL(
                                                            channelResult.experienceUrl(),
                                                            mLocationProvider.getLocation(),
                                                            channelResult.type() == ExperienceType.CHECKIN,
                                                            new WebCallback<EvvizoEngagement>() {
                                                                @Override
                                                                public void onSuccess(EvvizoEngagement result) {
                                                                    // This check skips the hand-off if the result
                                                                    // arrives after the fragment has left or is leaving
                                                                    // its activity.
                                                                    if (isAdded() && !isDetached() && !isRemoving()) {

                                                                        Intent i = Engagement.newIntent(getActivity(), result);
                                                                        Bundle extras = i.getExtras();

                                                                        // commitAllowingStateLoss lets the removal go
                                                                        // through even after the activity has saved its
                                                                        // state. The engagement reaches the activity as the
                                                                        // extras of the intent that Engagement.newIntent
                                                                        // builds.
                                                                        getActivity().getSupportFragmentManager().beginTransaction().remove(ShortcodeResolver.this).commitAllowingStateLoss();
                                                                        ((EvvizoMainActivity) getActivity()).loadEngagement(extras);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(ErrorReason error, String message) {
                                                                    // A bad request or an unrecognized result means the
                                                                    // code itself is invalid. Any other error goes to
                                                                    // the generic displayError.
                                                                    if(error == ErrorReason.BAD_REQUEST || error == ErrorReason.RESULT_NOT_RECOGNIZED) {
                                                                        showShortcodeError(R.string.sorry_that_doesnt_appear_to_be_a_valid_scanaloo_code);

                                                                    } else {
                                                                        displayError(Arrays.asList(error));
                                                                    }

                                                                }
                                                            });
                                                    break;
                                                case OFFER:
                                                    WebAPICommunicator.getInstance().getOfferWithURL(
                                                            channelResult.experienceUrl(),
                                                            mLocationProvider.getLocation(),
                                                            new WebCallback<EvvizoOffer>() {
                                                                @Override
                                                                public void onSuccess(EvvizoOffer result) {
                                                                    // Same guard as the engagement path: the fragment is
                                                                    // removed, then offer details open marked as coming
                                                                    // from a shortcode.
                                                                    if (isAdded() && !isDetached() && !isRemoving()) {
                                                                        getActivity().getSupportFragmentManager().beginTransaction().remove(ShortcodeResolver.this).commitAllowingStateLoss();
                                                                        ((EvvizoMainActivity) getActivity()).loadOfferDetails(
                                                                                OfferDetails.OfferDetailsSource.FROM_SHORTCODE,
                                                                                result);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(ErrorReason error, String message) {
                                                                    if(error == ErrorReason.BAD_REQUEST || error == ErrorReason.RESULT_NOT_RECOGNIZED) {
                                                                        showShortcodeError(R.string.sorry_that_doesnt_appear_to_be_a_valid_scanaloo_code);

                                                                    } else {
                                                                        displayError(Arrays.asList(error));
                                                                    }

                                                                }

                                                            });
                                                    break;
                                                default:
                                                    showShortcodeError(R.string.sorry_that_doesnt_appear_to_be_a_valid_scanaloo_code);
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onFailure(ErrorReason error, String message) {
                                            // At the redirection step only RESULT_NOT_RECOGNIZED
                                            // gets the shortcode message; other errors are shown
                                            // generically.
                                            if (ErrorReason.RESULT_NOT_RECOGNIZED == error) {
                                                showShortcodeError(R.string.sorry_we_didnt_recognize_this_scanaloo_code);
                                            } else {
                                                displayError(Arrays.asList(error));
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(ErrorReason error, String message) {
                            // Any failure of the first call is shown through the generic error
                            // display.
                            displayError(Arrays.asList(error));
                        }
                    });

        } else {
            // No usable shortcode: it is cleared. A signed-in user then sees the not-recognized
            // message, and a user without a profile is sent to EvvizoFirstChoice.
            AppPreferences.getAppPreferences().clearActiveShortcode();

            if(SessionDataManager.getInstance().getProfile() != null) {
                showShortcodeError(R.string.sorry_we_didnt_recognize_this_scanaloo_code);
            } else {
                startActivity(EvvizoFirstChoice.newIntent(getActivity()));
            }

        }

        return v;
    }

    /**
     * After the error dialog closes, the main activity reloads its top fragment. The null check
     * skips this once the fragment has lost its activity.
     */
    public Runnable getErrorDialogDismissListener() {
        return new Runnable() {
            public void run() {
                if(getActivity() != null) {
                    ((EvvizoMainActivity) getActivity()).reloadTopFragment();
                }
            }
        };
    }

    public void showShortcodeError(int error) {
        // Network callbacks can arrive after the fragment has left its activity; isAdded stops
        // getResources and getActivity from being used then.
        if(isAdded()) {
            EvvizoBaseActivity.displayError(getActivity(), getResources().getString(error), getErrorDialogDismissListener());
        }
    }
}
