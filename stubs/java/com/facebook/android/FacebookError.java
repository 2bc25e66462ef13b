/*
 * Plain stand-in for the Facebook SDK's service error (a service that cannot be had here):
 * the stand-in never raises it; it exists for the app's dialog listener.
 */
package com.facebook.android;

public class FacebookError extends Exception {
}
