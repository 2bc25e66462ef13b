package com.evvizo.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * Singleton for watching over the application preferences file
 */
public final class AppPreferences {
  /**
   * Resolves to "AppPreferences" via the enclosing class.
   */
  private static final String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
  private SharedPreferences appSharedPrefs;
  @Deprecated
  private String encryptionKey;
  private SharedPreferences.Editor prefsEditor;
  
  /** 
   * Singleton holder
   */
  private static final class AppPreferencesHolder {
    /**
     * Created on the first getAppPreferences call, and class initialization keeps it to one
     * instance across threads.
     */
    public static AppPreferences appPrefs = new AppPreferences();
  }

  
  /** 
   * Singleton accessor for application preferences 
   * @return AppPreferences instance
   */ 
  public static AppPreferences getAppPreferences() {
      //Singleton retrieval
      return AppPreferencesHolder.appPrefs;
  }
  
  
  /**
   * Constructs a new application preferences handler 
   */
  private AppPreferences() {
    // Needs EvvizoApplication.onCreate to have run first, because getContext reads the instance
    // set there.
    Context context = EvvizoApplication.getContext();
    
    this.appSharedPrefs = context.getSharedPreferences("com.evvizo.app_preferences", Activity.MODE_PRIVATE);
    // One shared editor serves every setter; each commit writes synchronously and flushes any puts
    // still pending on it.
    this.prefsEditor = appSharedPrefs.edit();
    
    // Salt it with the OpenUDID in case it's extracted
    SharedPreferences openUdidSettings = context.getSharedPreferences("openudid_prefs", Activity.MODE_PRIVATE);
    String openUDID = openUdidSettings.getString("openudid", null);
    try {
      String packName = context.getApplicationContext().getPackageName();
      //noinspection StringBufferReplaceableByString
      StringBuilder builder = new StringBuilder();
      // A null OpenUDID is appended as the text "null", so the value is still built.
      builder.append(openUDID);
      builder.append("SETTINGS_PASSWORD_PLACEHOLDER");
      builder.append(packName); 
      encryptionKey = AeSimpleSHA1.SHA1(builder.toString());
    } catch (NoSuchAlgorithmException e) {
      CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Algorithm could not be read.", e);
      // If hashing fails, the unhashed concatenation is stored instead.
      encryptionKey = openUDID + "SETTINGS_PASSWORD_PLACEHOLDER" + context.getApplicationContext().getPackageName();
    } catch (UnsupportedEncodingException e) {
      CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Unsupported encoding.", e);
      encryptionKey = openUDID + "SETTINGS_PASSWORD_PLACEHOLDER" + context.getApplicationContext().getPackageName();
    }
  }
  
  
  /**
   * Gets the environment ID associated with the app
   * @return environment ID
   */
  public int getEnvironmentId() {
    
    String packName = EvvizoApplication.getInstance().getApplicationContext().getPackageName();
    
    // Debug package defaults to environment 3, everything else to environment 1
    int defEnv = "air.com.evvizo.mobile.debug".equalsIgnoreCase(packName) ? 3 : 1;
    
    // A stored value always wins over the package-based default.
    return appSharedPrefs.getInt("environment", defEnv);
  }

  /**
   * Saves a new environment ID 
   * @param envID  new environment id
   */
  public void saveEnvironmentId(int envID) {
    prefsEditor.putInt("environment", envID);
    prefsEditor.commit();
  }

  public boolean isEnvironmentSet() {
    return appSharedPrefs.contains("environment");
  }
  
  /**
   * Return whether or not the application is in debug mode
   */
  public boolean isDebugModeOn() {
    boolean debugDefault = false;
    try {
      PackageManager pm = EvvizoApplication.getContext().getPackageManager();
      ApplicationInfo applInfo = pm.getPackageInfo(EvvizoApplication.getContext().getPackageName(), 0).applicationInfo;
      // The default follows the manifest debuggable flag; if the lookup throws, it stays false.
      debugDefault = ((applInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    } catch (final Exception e) {
      CrashlyticsHelper.log(Log.WARN, LOGTAG, "Debug mode could not be obtained.", e);
    }
    // A saved "debugMode" value overrides the build default.
    return appSharedPrefs.getBoolean("debugMode", debugDefault);
  }
  
  /**
   * Save whether or not the application is in debug mode
   * @param debugMode debug mode flag status
   */
  public void saveDebugMode(boolean debugMode) {
    prefsEditor.putBoolean("debugMode", debugMode);
    prefsEditor.commit();
  }

  /**
   * Save the user ID for future fast login usage
   * @param userId id associated with the user 
   */
  public void saveUserId(int userId) {
    prefsEditor.putInt("userId", userId);
    prefsEditor.commit();
  }
  
  /**
   * Obtains the most recent user ID
   * @return user ID saved by recent login, -1 if unavailable
   */
  public int getUserId() {
    return appSharedPrefs.getInt("userId", -1);
  }
  
  /**
   * Save the current time as the last authenticated time
   */
  public void saveLastAuthenticated() {
    Date currDate = new Date();
    prefsEditor.putLong("lastAuthenticated", currDate.getTime());
    prefsEditor.commit();
  }
  
  
  /**
   * Clears previous login epoch time to -1 
   */
  public void clearLastAuthenticated() {
    // Stores -1 rather than removing the key, so "lastAuthenticated" is still present after
    // logout.
    prefsEditor.putLong("lastAuthenticated", -1);
    prefsEditor.commit();
  }
  
  /**
   * Should we show the onboarding edustep
   */
  public boolean getShowRetailerSelectEdustep() {
    return appSharedPrefs.getBoolean("showRetailerSelectEdustep", true);
  }
  
  /**
   * We have seen the onboarding edustep.
   */
  public void setShowRetailerSelectEdustep() {
    // Only ever sets false; nothing here turns this edustep back on.
    prefsEditor.putBoolean("showRetailerSelectEdustep", false);
    prefsEditor.commit();
  }
  
  /**
   * Should we show the select offers edustep
   */
  public Boolean getShowPreOfferEdustep() {
    return appSharedPrefs.getBoolean("showPreOfferEdustep", true);
  }
  
  /**
   * We have seen the confirm offers edu step.
   */
  public void setShowConfirmOffersEdustep() {
    // The getter and setter both use the "confirmOffersEdustep" key.
    prefsEditor.putBoolean("confirmOffersEdustep", false);
    prefsEditor.commit();
  }  
  
  /**
   * Should we show the confirm offers edustep
   */
  public Boolean getShowConfirmOffersEdustep() {
    return appSharedPrefs.getBoolean("confirmOffersEdustep", true);
  }
  
  /**
   * Set whether we should show the select offers edustep
   */
  public void setShowPreOfferEdustep(Boolean updateShowSelectEdustep) {
    // The Boolean is unboxed, so a null argument throws.
    prefsEditor.putBoolean("showPreOfferEdustep", updateShowSelectEdustep);
    prefsEditor.commit();
  }  
  
  /**
   * Should we show the PreScan edustep
   */
  public Boolean getShowPreScanEdustep() {
    return appSharedPrefs.getBoolean("showPreScanEdustep", true);
  }
  
  /**
   * Set whether we should show the PreScan edustep
   */
  public void setShowPreScanEdustep(Boolean updateShowScanEdustep) {
    prefsEditor.putBoolean("showPreScanEdustep", updateShowScanEdustep);
    prefsEditor.commit();
  }
  
  /**
   * Should we show the Link Ach edustep
   */  
  public Boolean getShowLinkAchEdustep() {
    return appSharedPrefs.getBoolean("showLinkAchEdustep", true);
  }
  
  /**
   * Set whether we should show the Link Ach edustep
   */
  public void setShowLinkAchEdustep(Boolean updateLinkAchEdustep) {
    prefsEditor.putBoolean("showLinkAchEdustep", updateLinkAchEdustep);
    prefsEditor.commit();
  }
  
  /**
   * Is this the first time they've ever run the app
   */
  public Boolean getIsFirstRun() {
    return appSharedPrefs.getBoolean("isFirstRun", true);
  }
  
  /**
   * If this is the first run
   * @param updateIsFirstRunValue first run flag status
   */
  public void setIsFirstRun(Boolean updateIsFirstRunValue) {
    // The Boolean is unboxed, so a null argument throws.
    prefsEditor.putBoolean("isFirstRun", updateIsFirstRunValue);
    prefsEditor.commit();
  }
  
  /**
   * Sets the most recently entered shortcode value 
   * @param shortcode shortcode scanned
   */
  public void setActiveShortcode(Uri shortcode) {
    // The shortcode must not be null.
    prefsEditor.putString("shortcode", shortcode.toString());
    prefsEditor.commit();
  }

  /**
   * Retrieves the most recent shortcode value. 
   * NOTE: If a shortcode has been used but not cleared, the value will remain.
   *       Be certain to use clearActiveShortcode() when it is no longer needed 
   */
  public Uri getActiveShortcode() {
    String shortcodeStr = appSharedPrefs.getString("shortcode", "");
    // Both a missing key and an empty stored string come back as null.
    return "".equals(shortcodeStr) ? null : Uri.parse(shortcodeStr);
  }
  
  /**
   * Clears the shortcode key from user preferences
   */
  public void clearActiveShortcode() {
    //Set preference empty
    prefsEditor.remove("shortcode");
    prefsEditor.commit();
  }
  
  /**
   * Gets the raw JSON for the manifest of dynamic forms. 
   * Returns an empty string if none available
   */
  public String getManagedDynamicFormsData(){
    return appSharedPrefs.getString("managedFormsUrls", "");
  }
  
  
  public void setManagedDynamicFormsData(String managedFormsJson){
    // Null input is ignored and keeps the previous manifest; an empty string clears it.
    if(managedFormsJson != null){
      prefsEditor.putString("managedFormsUrls", managedFormsJson);
      prefsEditor.commit();
    }
  }

  /**
   * Static method checking to see if Crashlytics should be enabled
   */
  public static boolean isCrashlyticsEnabled() {
    boolean isConnectedToProduction = true;
    String packageName = EvvizoApplication.getInstance().getPackageName();
    try {
      PackageManager pm = EvvizoApplication.getContext().getPackageManager();
      ApplicationInfo applInfo = pm.getPackageInfo(EvvizoApplication.getContext().getPackageName(), 0).applicationInfo;
      // If the package lookup throws, this check counts as production and the remaining conditions
      // decide.
      isConnectedToProduction = !((applInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    } catch (final Exception e) {
      Log.w(LOGTAG, e);
    }
    // Enabled only for a non-debuggable build with debug mode off and the package name equal,
    // ignoring case, to the release package. Calling this also creates the preferences singleton.
    return isConnectedToProduction && !AppPreferences.getAppPreferences().isDebugModeOn() && packageName != null && packageName.equalsIgnoreCase("air.com.evvizo.mobile");
  }
  
  /**
   * This is a UUID unique to this device that we use to make sure that a single user is only
   * sending us a single set of logs. THIS DOES NOT LINK TO USER ID OR ANY IDENTIFYING INFORMATION
   */
  public String getCrashlyticsUUID(){
    String crashlyticsUuid = appSharedPrefs.getString("crashlyticsUuid", "");
    // Generated once on first request and then reused on every launch until the preferences are
    // cleared.
    if(crashlyticsUuid.isEmpty()){
      crashlyticsUuid = UUID.randomUUID().toString(); 
      prefsEditor.putString("crashlyticsUuid", crashlyticsUuid);
      prefsEditor.commit(); 
    }
    return crashlyticsUuid;
  }
}
