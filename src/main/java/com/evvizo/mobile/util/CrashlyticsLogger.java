/*
 * Sends the app's log lines, integer keys and exceptions to Crashlytics as a CustomLogger. The
 * constructor must run before any other method, because each of them goes through
 * Crashlytics.getInstance(), which relies on the kit registered by Fabric.with.
 */
package com.evvizo.mobile.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.evvizo.jingitcore.CustomLogger;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsLogger implements CustomLogger {
    public static final String LOGTAG = CrashlyticsLogger.class.getSimpleName();

    public CrashlyticsLogger(Context appContext, String userId){
        Fabric.with(appContext, new Crashlytics());
        Crashlytics.getInstance().core.setUserIdentifier(userId);
    }

    private static void logToCrashlytics(int logLevel, String tag, String message){
        Crashlytics.getInstance().core.log(logLevel, tag, message);
    }

    @Override
    final public void logKeyInt(String key, int data) {
        Crashlytics.getInstance().core.setInt(key, data);
    }

    @Override
    public final void log(int logLevel, String tag, String msg) {
        logToCrashlytics(logLevel, tag, msg);
    }

    @Override
    public final void log(int logLevel, String tag, String msg, Throwable tr) {
        // The message goes to the Crashlytics log, and the throwable is then recorded separately
        // as a non-fatal exception.
        logToCrashlytics(logLevel, tag, msg);
        Crashlytics.getInstance().core.logException(tr);
    }
}
