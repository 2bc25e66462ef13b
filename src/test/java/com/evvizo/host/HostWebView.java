package com.evvizo.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's web view (Robolectric's own loads nothing and tells its client nothing): a page
 * that is asked for is reported to the app's WebViewClient as started, then finished, on the main
 * thread, as a browser engine reports a page it loaded. Nothing is drawn.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(() -> {
            final WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(realWebView, url, null);
                client.onPageFinished(realWebView, url);
            }
        });
    }
}
