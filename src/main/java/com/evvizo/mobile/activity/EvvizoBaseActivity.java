package com.evvizo.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.mobile.ErrorHandlingActivity;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;
import com.evvizo.mobile.dialog.ErrorDialog;

import java.util.List;

/**
 * This is the base activity for all Evvizo Activities.
 */
public class EvvizoBaseActivity extends ActionBarActivity implements ErrorHandlingActivity {

    /**
     * The enclosing class of this anonymous class is EvvizoBaseActivity, so the tag is that name
     * even in static methods.
     */
    private static final String LOGTAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();
    private boolean mDisplayBlocked = false;
    private Intent mWaitingIntent;

    /**
     * While the application is paused, the intent is held and launched from onResume. Only the
     * latest one is kept, so a second call while paused replaces the first.
     */
    @Override
    public void startActivity(Intent aIntent) {
        mWaitingIntent = aIntent;

        if (!EvvizoApplication.isPaused()) {
            super.startActivity(mWaitingIntent);
            mWaitingIntent = null;
        }
    }

    /**
     * Allows for blocking any touch events while an activity is running
     * <p/>
     * ie.preventing spinner activity from getting interrupted by user selecting an option
     */
    public final synchronized boolean isDisplayBlocked() {
        return mDisplayBlocked;
    }

    /**
     * This is synchronized with isDisplayBlocked, so a flag change made on another thread is seen
     * by the touch path.
     */
    public final synchronized void unblockDisplay() {
        mDisplayBlocked = false;
    }

    /**
     * Display the error in a pop-up dialog to the user.
     *
     * @param aErrorList the list with error messages to display
     */
    @Override
    public final void displayError(final List<FutureWebResult.ErrorReason> aErrorList, final Runnable pOnPositiveClick) {
        EvvizoBaseActivity.displayError(this, aErrorList, pOnPositiveClick);
    }

    /**
     * Display the error in a pop-up dialog to the user.
     *
     * @param activity the context in which to show the error dialog
     * @param aErrorList the list with error messages to display
     */
    public static void displayError(final Activity activity, final List<FutureWebResult.ErrorReason> aErrorList, final Runnable pOnPositiveClick) {
        // aErrorList must not be null. The first match wins, in this order: no network, server
        // connection, not logged in, not authorized, bad request, unrecognized result, server
        // error. Anything else, including an empty list, gets the generic message.
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "displaying error message:");
        for (FutureWebResult.ErrorReason reason : aErrorList) {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, new StringBuilder("    ").append(reason).toString());
        }
        // For a null or finishing activity nothing is shown; the case is only logged.
        if (activity != null && !activity.isFinishing()) {
            if (aErrorList.contains(FutureWebResult.ErrorReason.NO_NETWORK_CONNECTION)) {
                displayError(activity, activity.getString(R.string.dialog_error_alert_message_no_network), pOnPositiveClick);
                // The Flurry event is logged only for the no-network case.
                FlurryAgent.logEvent(activity.getString(R.string.log_alert_no_internet));
            } else if (aErrorList.contains(FutureWebResult.ErrorReason.SERVER_CONNECTION_ERROR)) {
                displayError(activity, "There was an error connecting to the server.  Please try again later.", pOnPositiveClick);
            } else if (aErrorList.contains(FutureWebResult.ErrorReason.USER_NOT_LOGGED_IN)) {
                // Session expiry uses its own dialog and never runs pOnPositiveClick.
                ErrorDialog.showSessionExpiredDialog(activity);
            } else if (aErrorList.contains(FutureWebResult.ErrorReason.NOT_AUTHORIZED)) {
                displayError(activity, "The request to the server was not authorized.", pOnPositiveClick);
            } else if (aErrorList.contains(FutureWebResult.ErrorReason.BAD_REQUEST)) {
                displayError(activity, "Invalid request sent to server.", pOnPositiveClick);
            } else if (aErrorList.contains(FutureWebResult.ErrorReason.RESULT_NOT_RECOGNIZED)) {
                displayError(activity, "The result from the server is not recognized", pOnPositiveClick);
            } else if (aErrorList.contains(FutureWebResult.ErrorReason.SERVER_ERROR)) {
                displayError(activity, "There was an error on the server.  Please try again later.", pOnPositiveClick);
            } else {
                displayError(activity, "An unknown error occurred", pOnPositiveClick);
            }
        } else {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Activity was null or finishing when trying to display an error.");
        }
    }

    /**
     * Method to create a pop-up dialog to the user with the given error message.
     *
     * @param activity the context in which to display the dialog
     * @param aErrorMessage the dialog message
     */
    public static void displayError(final Activity activity, final String aErrorMessage, final Runnable pOnPositiveClick) {
        // Showing a dialog on a finishing activity would be pointless, so it is skipped.
        if (activity != null && activity.isFinishing()) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Activity is finishing, skip showing an error");
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            dialog.setTitle(R.string.dialog_error_alert_title);
            dialog.setPositiveButton(R.string.dialog_error_confirm_button, new AlertDialog.OnClickListener() {
                public final void onClick(final DialogInterface dialog, final int which) {
                    if (pOnPositiveClick != null) {
                        pOnPositiveClick.run();
                    }
                }
            });
            // Cancel runs the same callback as the button, so the caller continues whether the
            // user confirms or backs out.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(final DialogInterface pDialogInterface) {
                    if (pOnPositiveClick != null) {
                        pOnPositiveClick.run();
                    }
                }
            });
            dialog.setMessage(aErrorMessage);
            dialog.show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent pEvent) {

        // While blocked, this returns true, so the event counts as consumed and no view receives
        // it.
        return (isDisplayBlocked())
                ? isDisplayBlocked()  // simply consume the event (don't use touch anywhere)
                : super.dispatchTouchEvent(pEvent); // don't consume, you're free to do anything.
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The paused flag is application-wide, so startActivity in every subclass defers while the
        // app is paused.
        EvvizoApplication.setPaused(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EvvizoApplication.setPaused(false);

        // This launches the intent held back while paused. Calling super skips the deferral check.
        if (null != mWaitingIntent) {
            super.startActivity(mWaitingIntent);
            mWaitingIntent = null;
        }
    }
}
