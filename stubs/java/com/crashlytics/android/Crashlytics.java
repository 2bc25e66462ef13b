/*
 * Plain stand-in for the Crashlytics crash-report SDK (a service that cannot be had here):
 * calls are accepted and do nothing. Only the members that the app calls.
 */
package com.crashlytics.android;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    /** Where the app sends its breadcrumbs, keys and non-fatal exceptions. */
    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static class Core {

        public void setUserIdentifier(final String userId) {
        }

        public void log(final int logLevel, final String tag, final String message) {
        }

        public void setInt(final String key, final int value) {
        }

        public void logException(final Throwable throwable) {
        }
    }
}
