/*
 * Shows a single web page in a WebView under a toolbar titled from the launching intent; newIntent
 * packs the "title" and "url" extras that onCreate reads back.
 */
package com.evvizo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvizo.mobile.R;
import com.evvizo.mobile.subview.EvvizoNavBar;

public class WebViewActivity extends ActionBarActivity {

	private WebView webView;

	public static Intent newIntent(Context c, String title, String url) {
		Intent i = new Intent(c, WebViewActivity.class);
		i.putExtra("title", title);
		i.putExtra("url", url);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);
		final EvvizoNavBar toolbar = (EvvizoNavBar) findViewById(R.id.web_view_toolbar);
		webView = (WebView) findViewById(R.id.web_view_field);

		toolbar.setTitle(getIntent().getExtras().getString(
				"title"));
		// Links open inside this WebView and add to the history that back presses walk.
		webView.setWebViewClient(new MyWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		final String webUrl = getIntent().getStringExtra("url");
		webView.loadUrl(webUrl);
		setSupportActionBar(toolbar);
		getSupportActionBar().show();
	}

	private final class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the link itself instead of handing it to
			// another app.
			return false;
		};
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and closes the activity only when no history
		// is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
}
