/*
 * Detects, opens and reports on the device's back-facing camera through the legacy
 * android.hardware.Camera API. hasBackFacingCamera lets a caller check before calling
 * openBackCameraInstance, and showNoBackCameraError tells the user about the failure in a dialog.
 * None of the methods keep state between calls.
 */
package com.evvizo.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.R;

public class CameraUtil {
    private static final String LOGTAG = CameraUtil.class.getSimpleName();

    /** A safe way to get an instance of the Camera object. */
    public static Camera openBackCameraInstance(){
        Camera c = null;
        try {
            // Camera.open() with no id opens the first back-facing camera, so a device with only a
            // front camera gets null here rather than an exception.
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "An error occured while trying to start the back-facing camera.", e);
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Uses the default button handler, which only logs a warning when OK is pressed.
     */
    public static void showNoBackCameraError(Activity currentActivity){
        showNoBackCameraError(currentActivity, null);
    }

    public static void showNoBackCameraError(Activity currentActivity, DialogInterface.OnClickListener onClickListener){
        // A null listener is replaced so that the OK button always records the event at WARN
        // level.
        if (onClickListener == null){
            onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "A device with no back camera tried to use it.");
                }
            };
        }
        new AlertDialog.Builder(currentActivity)
                .setTitle(R.string.error_noBackFacingCameraTitle)
                .setMessage(R.string.error_noBackFacingCameraMessage)
                .setPositiveButton(R.string.fragmentTransitionDialog_ok, onClickListener)
                .show();
    }
    public static boolean hasBackFacingCamera(){
        boolean hasBackFacingCamera = false;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // The loop stops at the first camera facing back. With zero cameras it never runs and the
        // result stays false. One CameraInfo is reused because getCameraInfo overwrites its fields
        // on each call.
        for ( int i = 0; i < cameraCount; i++ ) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                hasBackFacingCamera = true;
                break;
            }
        }
        return hasBackFacingCamera;
    }
}
