package com.evvizo.mobile;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.mobile.environment.EnvironmentManager;
import com.evvizo.mobile.util.CrashlyticsLogger;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

/**
 * Extending default application allows the user to control context flow in a globally
 * accessible.
 */
public class EvvizoApplication extends Application {
  private static final String LOGTAG = EvvizoApplication.class.getSimpleName();

  private static EvvizoApplication instance;

  private boolean mIsPaused;
  
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set first: getContext, AppPreferences and the font loader all read it during the
    // rest of onCreate.
    instance = this;
    
    EvvizoCore.getInstance().setSuspiciousLocationAction(new Runnable(){

      @Override
      public void run() {
        // Built on the application context, so the dialog is not tied to any activity. Such a
        // dialog has no window token of its own, so it shows as a system alert window.
        AlertDialog alert = new AlertDialog.Builder(EvvizoApplication.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.setTitle(EvvizoApplication.this.getString(R.string.loc_derp_title));
        alert.setMessage(EvvizoApplication.this.getString(R.string.loc_derp_oh_gps));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, EvvizoApplication.this.getString(R.string.dialog_okay), new DialogInterface.OnClickListener(){

          // The button only dismisses the dialog, which AlertDialog does on its own after a click.
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            // Do Nothing
          }
        });
        alert.show();
      }

    });
    
    
    // Only set debug mode if EvvizoCore hasn't started yet
    if (!EvvizoCore.getInstance().isStarted()) {
      // Debug mode is applied before EvvizoCore.start so the start uses it.
      EvvizoCore.setDebugMode(AppPreferences.getAppPreferences().isDebugModeOn());
    }

    // The production lobby URL is passed whatever environment id is stored.
    Uri lobbyUrl = Uri.parse(getStringy(R.string.url_lobby_web_prod));
    
    EvvizoCore.start(getBaseContext(),
                     EnvironmentManager.getInstance().getEnvironment().getIdentityKey(),
                     lobbyUrl,
                     EnvironmentManager.getEnvironmentKey(AppPreferences.getAppPreferences().getEnvironmentId()));
    
    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "EvvizoCore has been started");
    LocationLibrary.initialiseLibrary(getBaseContext(), "com.evvizo.mobile");
    LocationLibrary.forceLocationUpdate(getBaseContext());
    
    // Set up consistent Crashlytics UUID.
    if(AppPreferences.isCrashlyticsEnabled()) {
      // The custom logger is installed only when Crashlytics is enabled, with the per-device UUID
      // from preferences.
      CrashlyticsHelper.setCustomLogger(new CrashlyticsLogger(this, AppPreferences.getAppPreferences().getCrashlyticsUUID()));
    }
    
    try {
      // Loading AsyncTask here makes its static setup run on the main thread. Any failure is
      // ignored.
      Class.forName("android.os.AsyncTask");
    } catch(Throwable ignore) {
      // ignored
    }
  }
  
  
  /**
   * Valid only after onCreate has set instance; before that, this and the other static accessors
   * throw.
   */
  public static Context getContext() {
    return instance.getApplicationContext();
  }

  
  /**
   * EvvizoApplication is a singleton - this allows static references to singleton methods 
   */
  public static EvvizoApplication getInstance() {
    return instance;
  }
  
  
  
  public static void setPaused(boolean aPaused) {
    instance.mIsPaused = aPaused;
  }
  
  
  public static boolean isPaused() {
    return instance.mIsPaused;
  }
  
  
  public static String getStringy(int id) {
    return instance.getApplicationContext().getString(id);
  }
  
}
