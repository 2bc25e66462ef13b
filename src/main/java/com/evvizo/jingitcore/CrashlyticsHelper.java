/*
 * Holds one process-wide CustomLogger behind synchronized accessors. The first getInstance call
 * with none set creates a LogcatLogger, and the static log methods pass each call on to whichever
 * logger is current.
 */
package com.evvizo.jingitcore;

public final class CrashlyticsHelper {

    private static CustomLogger instance;

    public static synchronized CustomLogger getInstance() {
        if (instance == null) {
            instance = new LogcatLogger();
        }
        return instance;
    }


    /**
     * Passing null brings back a fresh LogcatLogger on the next getInstance call.
     */
    public static synchronized void setCustomLogger (CustomLogger logger) {
        instance = logger;
    }

    public static void log(int priority, String tag, String msg) {
        CrashlyticsHelper.getInstance().log(priority, tag, msg);
    }

    public static void log(int priority, String tag, String msg, Throwable tr) {
        CrashlyticsHelper.getInstance().log(priority, tag, msg, tr);
    }

}
