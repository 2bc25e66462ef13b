/*
 * Plain stand-in for the Digimarc watermark reader SDK (a reader that cannot be had here): the
 * reader configuration is accepted as given, sessions open and close, and the image source starts
 * and stops, but no frame is read. Its one way in, for tests and the host harness:
 *
 *     DMSManager.getInstance().presentPayload(String payload)
 *
 * presents a watermark payload the way the camera would: while a session is open and its image
 * source runs, the session's listener gets it through onImageWatermarkDetected, on the main thread.
 * Only the members that the app calls, and presentPayload.
 */
package com.digimarc.dms;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class DMSManager {

    private static DMSManager instance;

    private DMSIListener listener;
    private DMSIImageSource imageSource;
    private boolean imageSourceRunning;

    private DMSManager() {
    }

    public static synchronized DMSManager getInstance() {
        if (instance == null) {
            instance = new DMSManager();
        }
        return instance;
    }

    /** Accepts the readers' configuration as given, null too (when the app could not read it). */
    public void loadReadersConfigFromJSONString(final String json) {
    }

    /**
     * Opens a session that reports to the listener and takes its frames from the image source;
     * a session still open is replaced. The app passes no audio source.
     */
    public synchronized boolean openSession(final Activity activity, final DMSIListener listener,
                                            final DMSIImageSource imageSource, final Object audioSource) {
        this.listener = listener;
        this.imageSource = imageSource;
        imageSourceRunning = false;
        return imageSource.attachToDMS();
    }

    public void setImageProfile(final DMSIBase.DMS_PROFILES profile) {
    }

    public synchronized void startImageSource() {
        if (imageSource != null) {
            imageSource.start();
            imageSourceRunning = true;
        }
    }

    public synchronized void stopImageSource() {
        if (imageSource != null) {
            imageSource.stop();
            imageSourceRunning = false;
        }
    }

    public synchronized void closeSession() {
        if (imageSource != null) {
            imageSource.detachFromDMS();
        }
        listener = null;
        imageSource = null;
        imageSourceRunning = false;
    }

    /**
     * Presents a payload as if the camera had read it. Returns false, and reports nothing, when no
     * session is open or its image source is not running.
     */
    public synchronized boolean presentPayload(final String payload) {
        if (listener == null || !imageSourceRunning) {
            return false;
        }
        final DMSIListener sessionListener = listener;
        final DMSMessage message = new DMSMessage(new DMSPayload(payload));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sessionListener.onImageWatermarkDetected(message);
            }
        });
        return true;
    }
}
