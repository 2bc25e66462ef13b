/*
 * Handles certificate errors in a WebView: the load proceeds only in debug mode when the
 * certificate issuer's common name matches one fixed proxy name, and any other error cancels the
 * load and shows a non-cancelable dialog whose OK button sends the activity back.
 */
package com.evvizo.mobile.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.EvvizoMainActivity;

public class CharlesWebViewClient extends WebViewClient {
  private static final String LOGTAG = CharlesWebViewClient.class.getSimpleName();
  private Activity activity;

  public CharlesWebViewClient(Activity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
    // Both conditions must hold, and the name match ignores case; in debug mode a certificate from
    // any other issuer still takes the cancel path.
    if (AppPreferences.getAppPreferences().isDebugModeOn() &&
        error.getCertificate().getIssuedBy().getCName().equalsIgnoreCase("Charles Proxy SSL Proxying")) {
      handler.proceed();
    } else {
      handler.cancel();
      if (activity != null) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage(R.string.expired_link_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The cast requires the activity given to the constructor to be an EvvizoMainActivity;
            // with setCancelable(false) this button is the only way out of the dialog.
            if (activity != null) {
              ((EvvizoMainActivity)activity).onBackPressed();
            }
          }
        });
        builder.show();
      } else {
        // With no activity there is nothing to host the dialog, so the load stays cancelled and
        // only a warning is logged.
        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Attempted to display a dialog but the activity was null.");
      }
    }
  }
}
