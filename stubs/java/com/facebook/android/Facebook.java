/*
 * Plain stand-in for the Facebook sign-in and sharing SDK (a service that cannot be had here):
 * a dialog answers its listener as a finished post would, with a made-up post id, on the main
 * thread; log-out changes only this object's own state. Only the members that the app calls.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class Facebook {

    private final String appId;
    private String accessToken;

    public Facebook(final String appId) {
        this.appId = appId;
    }

    /** The session's token; there is none until a sign-in, and none after log-out. */
    public String getAccessToken() {
        return accessToken;
    }

    public void logout(final Context context) throws IOException {
        accessToken = null;
    }

    /** Shows no dialog: the listener hears, on the main thread, that the post was made. */
    public void dialog(final Context context, final String action, final Bundle parameters,
                       final DialogListener listener) {
        final Bundle values = new Bundle();
        values.putString("post_id", appId + "_" + UUID.randomUUID());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** What a dialog reports to its caller. */
    public interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
