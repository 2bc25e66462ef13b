/*
 * Plain stand-in for Google Play services' "not available" error (the maps renderer, which cannot
 * be had here): the stand-in never raises it; it exists for the app's catch.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
