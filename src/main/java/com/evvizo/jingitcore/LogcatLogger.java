/*
 * Default CustomLogger that writes each call to Android logcat.
 */
package com.evvizo.jingitcore;

import android.util.Log;

public final class LogcatLogger implements CustomLogger {

    @Override
    public final void logKeyInt(String key, int value) {
        // Each pair goes out at INFO under the fixed tag KEY_VALUE, for example "score: 3".
        Log.i("KEY_VALUE", key + ": " + value);
    }

    @Override
    public final void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable tr) {
        // The message and the stack trace go out as two separate entries.
        Log.println(priority, tag, msg);
        Log.println(priority, tag, Log.getStackTraceString(tr));
    }

}
