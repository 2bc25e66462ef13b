/*
 * Small working replacement of the SmartImageView library (not served by any registry here): an
 * ImageView that loads the image at a URL over HTTP in the background (following redirects) and
 * shows it on the main thread. Only the members that the app calls.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {

    private static final String LOGTAG = SmartImageView.class.getSimpleName();
    private static final int MAX_REDIRECTS = 5;
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(4);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The URL last asked for; a load that finishes after another was asked for is dropped. */
    private volatile String currentUrl;

    public SmartImageView(final Context context) {
        super(context);
    }

    public SmartImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Loads the image at url in the background and shows it once it is there. */
    public void setImageUrl(final String url) {
        currentUrl = url;
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(currentUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(final String url) {
        try {
            URL location = new URL(url);
            for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
                final HttpURLConnection connection = (HttpURLConnection) location.openConnection();
                connection.setInstanceFollowRedirects(true);
                try {
                    final int status = connection.getResponseCode();
                    final String next = connection.getHeaderField("Location");
                    if (status >= 300 && status < 400 && next != null) {
                        // also across http and https, which the connection does not follow itself
                        location = new URL(location, next);
                        continue;
                    }
                    if (status != HttpURLConnection.HTTP_OK) {
                        Log.w(LOGTAG, "Image " + url + " answered " + status);
                        return null;
                    }
                    try (InputStream in = connection.getInputStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            Log.w(LOGTAG, "Image " + url + " redirects too often");
        } catch (final IOException | ClassCastException e) {
            Log.w(LOGTAG, "Image " + url + " could not be loaded", e);
        }
        return null;
    }
}
