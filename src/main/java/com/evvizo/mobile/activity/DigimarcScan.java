/*
 * Runs the Digimarc image-watermark engine inside a fragment and turns a detected watermark into
 * an experience shown by the host activity. onCreateView inflates the layout, loads the reader
 * configuration from an asset and opens a DMS session bound to watermarkListener and a
 * DMSImageSource. On a detection, the listener sets the view finder to its spinning state and
 * chains up to four web calls: payload, then shortcode, then redirection, then an engagement or
 * offer. Each call is given the location future from mLocationProvider. Success at the last step
 * goes to mainActivity, which setMainActivity must supply first; failures show an error
 * notification or go to displayError.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.digimarc.dms.DMSIBase;
import com.digimarc.dms.DMSIImageSource;
import com.digimarc.dms.DMSIListener;
import com.digimarc.dms.DMSManager;
import com.digimarc.dms.DMSMessage;
import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.ExperienceType;
import com.evvizo.jingitcore.model.JChannelRedirectorResult;
import com.evvizo.jingitcore.model.JDigimarcResult;
import com.evvizo.jingitcore.model.JRedirectorResult;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;
import com.evvizo.mobile.location.LocationAwareFragment;
import com.evvizo.mobile.subview.DMSImageSource;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.subview.NotificationView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * This class has the handler that will be called when the
 * Digimarc engine finds a watermark.
 *
 */
public final class DigimarcScan extends LocationAwareFragment {

    /**
     * The anonymous Object subclass is declared inside DigimarcScan, so its enclosing class gives
     * the simple name "DigimarcScan" without writing it as a literal.
     */
    static final String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Shows either the idle camera icon or the spinning active icon; startStopCapture and the
     * failure handlers switch between these states and visibility.
     */
    ImageView mViewFinderView;
    private View digimarcScanFragment;
    /**
     * Shows error notifications whose reset runnable returns the view finder to its idle state.
     */
    NotificationView resultView;

    /**
     * Host activity that receives resolved engagements and offers; it stays null until
     * setMainActivity is called, and the success callbacks use it directly.
     */
    EvvizoMainActivity mainActivity;

    /** SDK Objects **/
    private DMSManager dmsMgr = null;
    /**
     * Image source handed to openSession; the engine reads frames through it once startImageSource
     * runs.
     */
    DMSIImageSource imageSource = null;

    /**
     * Order matters: the reader config is loaded before the session opens, and the image profile
     * and startImageSource run only when openSession succeeds.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates View, finds the View Finder ImageView
        digimarcScanFragment = inflater.inflate(R.layout.activity_digimarc, container, false);
        // Logged on every view creation, so recreating the fragment counts as another use.
        FlurryAgent.logEvent(getString(R.string.flurry_digimarc_used));

        // Both views are looked up once here and used later from the listener and web callbacks,
        // so they are null before this method has run.
        mViewFinderView = (ImageView) digimarcScanFragment.findViewById(R.id.EvvizoViewFinder);
        resultView = (NotificationView) digimarcScanFragment.findViewById(R.id.result_notification);

        // Get the engine DMS object
        dmsMgr = DMSManager.getInstance();

        // Load the configuration JSON
        dmsMgr.loadReadersConfigFromJSONString( getConfig() );

        // Create an imageSource object
        imageSource = new DMSImageSource();

        // Open a session with the engine
        if( !dmsMgr.openSession( getActivity(), watermarkListener, imageSource, null ) ) {
            // A failed session is logged, and the image profile and image source are then not set
            // up.
            CrashlyticsHelper.log(Log.ERROR,LOGTAG, "Failed to open a DMS session.");
        } else {
            // Select the image load profile
            dmsMgr.setImageProfile( DMSIBase.DMS_PROFILES.MEDIUM);

            // Start the engine
            dmsMgr.startImageSource();
        }
        // Runs whether or not the session opened, so the idle icon is shown even when the engine
        // is not running.
        startStopCapture(true);
        return digimarcScanFragment;
    }

    /**
     * True clears any spin and shows the idle camera icon; false shows the active icon and starts
     * the spin animation, marking a lookup in progress. Both cases set the view visible again,
     * which undoes the INVISIBLE state that failure handlers leave.
     */
    final void startStopCapture(Boolean a_fStart) {
        if (a_fStart) {
            mViewFinderView.clearAnimation();
            mViewFinderView.setImageResource(R.drawable.evvizo_camera);
        }
        else {
            mViewFinderView.setImageResource(R.drawable.evvizo_active_camera);
            mViewFinderView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.evvizo_spin));
        }
        // Needed because the reset runnables call this with true after a failure handler has
        // hidden the view finder.
        mViewFinderView.setVisibility(View.VISIBLE);
    }

    // This is where we're notified when the engine finds a watermark
    private DMSIListener watermarkListener = new DMSIListener() {

        // Called with engine status messages
        public void onStatus( int status ) {
        }
        // Called when an audio watermark is found
        public void onAudioWatermarkDetected( DMSMessage message ) {

        }
        // Called when an image watermark is found
        public void onImageWatermarkDetected( DMSMessage message ) {
            // A null message is ignored, so the view finder stays in whatever state it had.
            if (message != null)
            {
                // Stop Camera.
                startStopCapture(false);

                // Resolve Digimarc Payload.
                String shortcode = message.getPayload().getPayloadForResolver().getPayloadDataAsString();

                // First stage: the engine payload is resolved to a shortcode. On success the
                // shortcode from the result, not the original payload string, is passed on to the
                // next stage.
                WebCallback digimarcCallback = new WebCallback<JDigimarcResult>() {

                    @Override
                    public void onSuccess(JDigimarcResult result) {
                        startResolvingDigimarcLink(result.getShortCode());
                    }

                    @Override
                    public void onFailure(FutureWebResult.ErrorReason reason, String details) {
                        // Network and server errors are wrapped in a one-element list for
                        // displayError; the view finder is left as it is here.
                        if (reason == FutureWebResult.ErrorReason.NO_NETWORK_CONNECTION
                                || reason == FutureWebResult.ErrorReason.SERVER_ERROR) {
                            List<FutureWebResult.ErrorReason> errors = new ArrayList<>();
                            errors.add(reason);
                            displayError(errors);
                        } else if (reason == FutureWebResult.ErrorReason.RESULT_NOT_RECOGNIZED) {
                            // An unrecognized payload hides the view finder and shows a blocking
                            // dialog instead of the notification used for other failures.
                            mViewFinderView.clearAnimation();
                            mViewFinderView.setVisibility(View.INVISIBLE);
                            // getActivity() is null once the fragment is detached; the dialog is
                            // then skipped and the view finder stays hidden.
                            if (getActivity() != null) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                alert.setMessage(R.string.no_content_found_msg);
                                // Not cancelable, so the OK button is the only way out, and it
                                // navigates home only when the host is a EvvizoMainActivity.
                                alert.setCancelable(false);

                                alert.setPositiveButton(R.string.ok_button_lbl, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Activity act = getActivity();
                                        if (act instanceof EvvizoMainActivity)
                                            ((EvvizoMainActivity) (act)).getToHome();
                                    }
                                });
                                alert.show();
                            }
                        } else {
                            // Any other reason, BAD_REQUEST included, hides the view finder, shows
                            // a notification whose reset restores the idle icon, and logs a
                            // warning.
                            mViewFinderView.clearAnimation();
                            mViewFinderView.setVisibility(View.INVISIBLE);
                            Runnable reset = new Runnable() {
                                @Override
                                public void run() {
                                    startStopCapture(true);
                                }
                            };
                            resultView.showError(EvvizoApplication.getContext().getString(R.string.error_notification_title), EvvizoApplication.getContext().getString(R.string.error_notification_text), reset);
                            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Digimarc payload could not be resolved.");
                        }
                    }
                };
                // The location future is passed on without waiting for it, so the request does not
                // block on a location fix here.
                Future<Location> location = mLocationProvider.getLocation();
                WebAPICommunicator.getInstance().resolveDigimarcPayload(shortcode, location, digimarcCallback);
            }
        }

        // Second and later stages. The shortcode resolves to a redirector result, its next URL
        // resolves to a channel result, and that result's type picks the final fetch. Each stage
        // starts only from the previous stage's onSuccess.
        private void startResolvingDigimarcLink(String shortCode) {
            WebCallback shortcodeCallback = new WebCallback<JRedirectorResult>() {
                @Override
                public void onSuccess(JRedirectorResult result) {
                    // The URL from the shortcode result is the only input to the redirection
                    // request below, apart from location.
                    String nextUrl = result.getNextUrl();
                    WebCallback redirectionCallback = new WebCallback<JChannelRedirectorResult>() {
                        @Override
                        public void onSuccess(JChannelRedirectorResult result) {
                            // STANDARD and CHECKIN both fetch an engagement, OFFER fetches an
                            // offer, and any other type shows the error notification.
                            switch(result.type()) {
                                case STANDARD:
                                case CHECKIN:
                                    WebCallback engagementCallback = new WebCallback<EvvizoEngagement>() {
                                        @Override
                                        public void onSuccess(EvvizoEngagement result) {
                                            // A resolved engagement ends the chain; from here on
                                            // the host activity handles it.
                                            mainActivity.playExperience(result);
                                        }

                                        @Override
                                        public void onFailure(FutureWebResult.ErrorReason reason, String details) {
                                            // From this stage on, BAD_REQUEST and
                                            // RESULT_NOT_RECOGNIZED show the resettable
                                            // notification and every other reason, network errors
                                            // included, goes to displayError. In the first stage,
                                            // RESULT_NOT_RECOGNIZED opens a dialog and BAD_REQUEST
                                            // gets the notification.
                                            if (reason == FutureWebResult.ErrorReason.BAD_REQUEST
                                                    || reason == FutureWebResult.ErrorReason.RESULT_NOT_RECOGNIZED) {
                                                mViewFinderView.clearAnimation();
                                                mViewFinderView.setVisibility(View.INVISIBLE);
                                                Runnable reset = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startStopCapture(true);
                                                    }
                                                };
                                                resultView.showError(EvvizoApplication.getContext().getString(R.string.error_notification_title), EvvizoApplication.getContext().getString(R.string.error_notification_text), reset);
                                            } else {
                                                List<FutureWebResult.ErrorReason> reasons = new ArrayList<>();
                                                reasons.add(reason);
                                                displayError(reasons);
                                            }
                                        }
                                    };
                                    // Each stage asks the provider for a fresh location future and
                                    // does not reuse the one from the first request.
                                    Future<Location> location = mLocationProvider.getLocation();
                                    // The check-in flag is true only for CHECKIN, so STANDARD and
                                    // CHECKIN take the same request with one flag changed.
                                    WebAPICommunicator.getInstance().getEngagementWithURL(
                                            result.experienceUrl(), location,
                                            (result.type() == ExperienceType.CHECKIN), engagementCallback);
                                    break;
                                // Offers use their own fetch and result type but handle failures
                                // the same way as engagements.
                                case OFFER:
                                    WebCallback offerCallback = new WebCallback<EvvizoOffer>() {
                                        @Override
                                        public void onSuccess(EvvizoOffer result) {
                                            mainActivity.playExperience(result);
                                        }

                                        @Override
                                        public void onFailure(FutureWebResult.ErrorReason reason, String details) {
                                            if (reason == FutureWebResult.ErrorReason.BAD_REQUEST
                                                    || reason == FutureWebResult.ErrorReason.RESULT_NOT_RECOGNIZED) {
                                                mViewFinderView.clearAnimation();
                                                mViewFinderView.setVisibility(View.INVISIBLE);
                                                Runnable reset = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startStopCapture(true);
                                                    }
                                                };
                                                resultView.showError(EvvizoApplication.getContext().getString(R.string.error_notification_title), EvvizoApplication.getContext().getString(R.string.error_notification_text), reset);
                                            } else {
                                                List<FutureWebResult.ErrorReason> reasons = new ArrayList<>();
                                                reasons.add(reason);
                                                displayError(reasons);
                                            }
                                        }
                                    };
                                    // Named offerLocation because the engagement case above
                                    // already declares location in the same switch scope.
                                    Future<Location> offerLocation = mLocationProvider.getLocation();
                                    WebAPICommunicator.getInstance().getOfferWithURL(
                                            result.experienceUrl(), offerLocation, offerCallback);
                                    break;
                                // Any type not matched above leaves the spin stopped and the view
                                // finder hidden until the notification's reset runs.
                                default:
                                    // If an unrecognized result occurs, reset state of viewFinder back to normal
                                    mViewFinderView.clearAnimation();
                                    mViewFinderView.setVisibility(View.INVISIBLE);
                                    Runnable reset = new Runnable() {
                                        @Override
                                        public void run() {
                                            startStopCapture(true);
                                        }
                                    };
                                    resultView.showError(EvvizoApplication.getContext().getString(R.string.error_notification_title), EvvizoApplication.getContext().getString(R.string.error_notification_text), reset);
                            }
                        }

                        @Override
                        public void onFailure(FutureWebResult.ErrorReason reason, String details) {
                            // Failure to resolve the redirection URL is handled with the same
                            // split as the later stages.
                            if (reason == FutureWebResult.ErrorReason.BAD_REQUEST
                                    || reason == FutureWebResult.ErrorReason.RESULT_NOT_RECOGNIZED) {
                                mViewFinderView.clearAnimation();
                                mViewFinderView.setVisibility(View.INVISIBLE);
                                Runnable reset = new Runnable() {
                                    @Override
                                    public void run() {
                                        startStopCapture(true);
                                    }
                                };
                                resultView.showError(EvvizoApplication.getContext().getString(R.string.error_notification_title), EvvizoApplication.getContext().getString(R.string.error_notification_text), reset);
                            } else {
                                List<FutureWebResult.ErrorReason> reasons = new ArrayList<>();
                                reasons.add(reason);
                                displayError(reasons);
                            }
                        }
                    };
                    Future<Location> location = mLocationProvider.getLocation();
                    WebAPICommunicator.getInstance().resolveRedirection(nextUrl, location, redirectionCallback);
                }

                @Override
                public void onFailure(FutureWebResult.ErrorReason reason, String details) {
                    // Failure to resolve the shortcode is handled with the same split, so a
                    // detection can end in a notification or in displayError at any stage after
                    // the first.
                    if (reason == FutureWebResult.ErrorReason.BAD_REQUEST
                            || reason == FutureWebResult.ErrorReason.RESULT_NOT_RECOGNIZED) {
                        mViewFinderView.clearAnimation();
                        mViewFinderView.setVisibility(View.INVISIBLE);
                        Runnable reset = new Runnable() {
                            @Override
                            public void run() {
                                startStopCapture(true);
                            }
                        };
                        resultView.showError(EvvizoApplication.getContext().getString(R.string.error_notification_title), EvvizoApplication.getContext().getString(R.string.error_notification_text), reset);
                    } else {
                        List<FutureWebResult.ErrorReason> reasons = new ArrayList<>();
                        reasons.add(reason);
                        displayError(reasons);
                    }
                }
            };
            // This call starts the second stage; everything above only builds its callbacks.
            Future<Location> location = mLocationProvider.getLocation();
            WebAPICommunicator.getInstance().resolveShortcode(shortCode, location, shortcodeCallback);

        }

        // Called when an image barcode is found
        public void onImageBarcodeDetected( DMSMessage message ) {
        }
        // Called when an image QR code is found
        public void onImageQRCodeDetected( DMSMessage message ) {
        }
        // Called with engine warning messages
        public void onWarning( int warning ) {
        }
        // Called when the engine reports an error
        public void onError( int error ) {
        }
    };

    /**
     * Must be called before any watermark resolves, because the engagement and offer success
     * callbacks call playExperience on this field.
     */
    public final void setMainActivity(EvvizoMainActivity a_mainActivity)
    {
        mainActivity = a_mainActivity;
    }

    /**
     * Reads the digimarc_reader.json into a String and returns it.
     */
    private static String getConfig() {
        // Stays null if the asset cannot be opened or read, and onCreateView passes that null to
        // loadReadersConfigFromJSONString.
        String json = null;
        InputStream is;
        try {
            is = EvvizoApplication.getContext().getAssets().open("digimarc_reader.json");
            // available() is used as the size of the whole asset, and a single read fills the
            // buffer from it.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            // The asset bytes are decoded as UTF-8 to give the JSON text.
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            // The exception is only printed; the caller gets null.
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * The image source stops before the session closes, and the manager reference is cleared
     * afterwards, so nothing here may use dmsMgr after this method.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        dmsMgr.stopImageSource();
        dmsMgr.closeSession();
        dmsMgr = null;
    }

    @Override
    public final void setUpActionBarForFragment(ActionBarActivity parent, EvvizoNavBar toolbar) {
        // The toolbar title is a fixed literal, not a string resource.
        toolbar.setTitle("Capture/Scan");
        toolbar.showMenuButton();
    }
}
