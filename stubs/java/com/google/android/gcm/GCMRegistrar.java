/*
 * Plain stand-in for the GCM push registrar (a service that cannot be had here): the device and
 * manifest checks accept; register(context, senderId) makes up a registration id locally and keeps
 * it in the app's SharedPreferences "gcm_standin", which getRegistrationId returns from then on, so
 * the app's own push registration request goes to its server. Only the members that the app calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "gcm_standin";
    private static final String REGISTRATION_ID = "registrationId";

    private GCMRegistrar() {
    }

    public static void checkDevice(final Context context) {
    }

    public static void checkManifest(final Context context) {
    }

    /** Registers at once with a new id made up on this device. */
    public static void register(final Context context, final String senderId) {
        preferences(context).edit().putString(REGISTRATION_ID, UUID.randomUUID().toString()).apply();
    }

    public static boolean isRegistered(final Context context) {
        return !getRegistrationId(context).isEmpty();
    }

    /** The id of the last registration, or "" before any. */
    public static String getRegistrationId(final Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
