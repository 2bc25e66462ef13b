/*
 * Builds a JSON summary of the app and device: app version, a persistent device id, platform, OS
 * release with a root marker, and model. The device id comes from a private preferences file, or
 * on first use from ANDROID_ID or a random value that is then stored there. The public builder
 * takes its Context from EvvizoCore, so EvvizoCore.start must have run first. The root check also
 * feeds the osVersion field.
 */
package com.evvizo.jingitcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    private static final String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    public static JSONObject getInfoJSONObject() {
        return getInfoJSONObject(EvvizoCore.getInstance().getContext());
    }

    private static JSONObject getInfoJSONObject(final Context aContext) {
        JSONObject jsonObj = null;
        String udid = null;
        String evvizoVersion = null;

        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Getting udid");
        final SharedPreferences mPreferences = aContext.getSharedPreferences("udid", Context.MODE_PRIVATE);

        String OpenUDID = mPreferences.getString("udid", null);
        if (OpenUDID == null) {
            OpenUDID = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID is replaced when it is missing, equals one fixed value, or is shorter
            // than 15 characters.
            if( (OpenUDID == null) || (OpenUDID.equals("9774d56d682e549c")) || (OpenUDID.length() < 15) ) {
                final SecureRandom random = new SecureRandom();
                // Gives 64 random bits as lowercase hex without leading zeros, so usually 16
                // characters but shorter when the high bits are zero; for example, 255 gives "ff".
                OpenUDID = new BigInteger(64, random).toString(16);
            }

            // The id is written once and read back on later calls, so a random fallback stays
            // the same between calls.
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("udid", OpenUDID);
            editor.commit();
        }
        udid = OpenUDID;

        // An empty stored id is reported as "0".
        if (udid.equals("")) {
            udid = "0";
        }

        jsonObj = new JSONObject();
        evvizoVersion = "";
        try {
            // If the package lookup fails, evvizoVersion stays the empty string.
            evvizoVersion = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGTAG, "PackageManager could not find package " + aContext.getPackageName(), e);
        }
        try {
            jsonObj.put("evvizoVersion", evvizoVersion);
            jsonObj.put("openUdid", udid);
            jsonObj.put("platform", "ANDROID");

            String release = Build.VERSION.RELEASE;
            if (isDeviceRooted()) {
                // For example, release "13" on a rooted device is reported as "13*".
                release += "*";
            }
            jsonObj.put("osVersion", release);

            jsonObj.put("model", Build.MODEL);
        } catch (JSONException e) {
            // Keys already put are kept, and that partial object is still returned.
            Log.e(LOGTAG, "Getting info JSON failed.", e);
        }

        return jsonObj;
    }

    /**
     * True if the build tags contain "test-keys" or the fixed Superuser.apk path exists. Any error
     * from the file check counts as not found.
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }

        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Throwable e1) {
            // ignore
        }

        return false;
    }

    /**
     * Only the size bits of screenLayout are compared. LARGE or XLARGE gives true, and any smaller
     * or undefined size gives false.
     */
    public static boolean isTabletDevice(Context activityContext) {
        // A LARGE or XLARGE screen size is considered a Tablet
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        if (xlarge) {
            return true;
        } else {
            boolean large = ((activityContext.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
            if (large){
                return true;
            }
        }
        return false;
    }
}
