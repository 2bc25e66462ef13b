/*
 * Supplies lat, lon and cep query parameters to a RestAPIRequest without blocking it. Work starts
 * in the constructor. With neither the GPS nor the network provider enabled, it fails with
 * LOCATION_DISABLED. Otherwise it asks LocationProviderValidator to listen for a network fix. If
 * that setup fails, it builds the params at once from the passed-in future. Results arrive in
 * onParamsAdded or onProviderDisabled, which notify the parent if one is set, while
 * setParentRequest notifies right away if the result is already in. Either order therefore works,
 * and both sides synchronize on this instance.
 */
package com.evvizo.jingitcore.networking;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;
import com.evvizo.jingitcore.networking.RestAPIRequest.AsyncRestAPIRequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;

public final class LocationAsyncRestAPIRequestParams implements AsyncRestAPIRequestParams {
	private static final String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

	/**
	 * Stays RESPONSE_PENDING until a result arrives, then becomes NO_ERROR or LOCATION_DISABLED.
	 */
	private ErrorReason paramsFailureReason;
	/**
	 * Remains null until onParamsAdded runs, which areParamsFinished relies on.
	 */
	private List<BasicNameValuePair> paramList;
	private RestAPIRequest parentRequest;

	public LocationAsyncRestAPIRequestParams(final Future<Location> lastLocationFuture) {
		paramsFailureReason = ErrorReason.RESPONSE_PENDING;

		paramList = null;
		parentRequest = null;

		Context context = EvvizoCore.getInstance().getContext();
		// Final so the listener callback can fill it later on the main looper.
		final List<BasicNameValuePair> localParamList = new ArrayList<BasicNameValuePair>();
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Requesting addition of location parameters to request params");
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			final LocationProviderValidator lpv = new LocationProviderValidator(context);
			// A false return means spoof-check setup threw; no listener was registered, so params
			// come straight from the future in the block below.
			if (!lpv.isProviderValid(new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Removes the listener on the first fix, so this callback runs once.
					lpv.killUpdates();
					Log.i(LOGTAG, "NET Location received!");
					// The delivered fix only feeds the spoof check; real coordinates come from
					// lastLocationFuture, and a suspicious fix sends zeros instead.
					if (lpv.isLocationSuspicious(location)) {
						CrashlyticsHelper.log(Log.WARN, LOGTAG, "location is suspicious");
						localParamList.add(new BasicNameValuePair("lat", "0"));
						localParamList.add(new BasicNameValuePair("lon", "0"));
						localParamList.add(new BasicNameValuePair("cep", "0.0"));
					} else {
						CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Setting location based on passed-in data");
						localParamList.addAll(addLocationParams(lastLocationFuture));
					}
					// A manufacturer string of "unknown" discards whatever was gathered above and
					// substitutes a fixed coordinate pair with cep 0.0.
					if (Build.MANUFACTURER.equals("unknown")) {
						CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "unknown manufacturer, setting default location");
						localParamList.clear();
						localParamList.add(new BasicNameValuePair("lat", "44.862561"));
						localParamList.add(new BasicNameValuePair("lon", "-93.330102"));
						localParamList.add(new BasicNameValuePair("cep", "0.0"));
					}
					onParamsAdded(localParamList);
				}

				@Override
				public void onProviderDisabled(String provider) {
					CrashlyticsHelper.log(Log.INFO, LOGTAG, "NET Provider disabled!");
					lpv.killUpdates();
					// Qualified with the outer instance because the listener has its own
					// onProviderDisabled with a different signature.
					LocationAsyncRestAPIRequestParams.this.onProviderDisabled();
				}

				@Override
				public void onProviderEnabled(String provider) {
					CrashlyticsHelper.log(Log.INFO, LOGTAG, "NET Provider enabled!");
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}
			})) {
				localParamList.addAll(addLocationParams(lastLocationFuture));
				onParamsAdded(localParamList);
			}
		} else {
			CrashlyticsHelper.log(Log.WARN, LOGTAG, "Location services are not enabled");
			onProviderDisabled();
		}
	}

	/**
	 * Runs under this instance's lock, so it cannot interleave with setParentRequest; the parent
	 * is notified while the lock is held.
	 */
	private synchronized void onParamsAdded(List<BasicNameValuePair> localParamList) {
		paramList = localParamList;
		paramsFailureReason = ErrorReason.NO_ERROR;
		if (parentRequest != null) {
			parentRequest.onAsyncParamsFinished(this);
		}
	}

	private synchronized void onProviderDisabled() {
		paramsFailureReason = ErrorReason.LOCATION_DISABLED;
		if (parentRequest != null) {
			parentRequest.onAsyncParamsFinished(this);
		}
	}

	@Override
	public synchronized void setParentRequest(RestAPIRequest parentRequest) {
		this.parentRequest = parentRequest;
		if (areParamsFinished()) {
			this.parentRequest.onAsyncParamsFinished(this);
		}
	}

	private synchronized boolean areParamsFinished() {
		// Finished means either a list was stored or the reason left RESPONSE_PENDING.
		return paramList != null || paramsFailureReason != ErrorReason.RESPONSE_PENDING;
	}

	@Override
	public boolean areParamsAppliedSuccessfully() {
		return paramsFailureReason == ErrorReason.NO_ERROR;
	}

	@Override
	public ErrorReason getErrorReason() {
		return paramsFailureReason;
	}

	@Override
	public List<BasicNameValuePair> getParams() {
		return paramList;
	}

	/**
	 * Reads the future only if it is already done, waiting at most 200 ms; any exception is
	 * logged. A missing location returns an empty list, so the caller still reports NO_ERROR with
	 * no params. A latitude outside the open range (-90, 90), including exactly 90, yields zeros.
	 */
	private static List<BasicNameValuePair> addLocationParams(Future<Location> aFutureLoc) {
		Location aLocation = null;
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		try {
			if (aFutureLoc != null && aFutureLoc.isDone()) {
				aLocation = aFutureLoc.get(200L, TimeUnit.MILLISECONDS);
			}
		} catch (Exception ex) {
			CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Unable to retrieve location. Error was: " + ex.getMessage());
		}

		if (aLocation == null) {
			CrashlyticsHelper.log(Log.WARN, LOGTAG, "Didn't get a response from location services in time. No parameters will be added for location.");
		} else if (aLocation.getLatitude() < 90 && aLocation.getLatitude() > -90) {
			StringBuilder locData = new StringBuilder();
			locData.append("Sending lat=").append(Double.toString(aLocation.getLatitude()));
			locData.append(" and lon=").append(Double.toString(aLocation.getLongitude()));
			locData.append(" and cep=").append(Float.toString(aLocation.getAccuracy()));
			paramList.add(new BasicNameValuePair("lat", Double.toString(aLocation.getLatitude())));
			paramList.add(new BasicNameValuePair("lon", Double.toString(aLocation.getLongitude())));
			paramList.add(new BasicNameValuePair("cep", Float.toString(aLocation.getAccuracy())));
		} else {
			paramList.add(new BasicNameValuePair("lat", "0"));
			paramList.add(new BasicNameValuePair("lon", "0"));
			paramList.add(new BasicNameValuePair("cep", "0.0"));
		}
		return paramList;
	}
}
