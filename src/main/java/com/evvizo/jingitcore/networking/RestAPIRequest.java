/*
 * Describes one HTTP call (endpoint Uri, headers, body, auth mode, cache timeout) and collects
 * query params that arrive asynchronously before sending. Each registered
 * AsyncRestAPIRequestParams learns its parent and later calls onAsyncParamsFinished. That call
 * appends successful params to the Uri and removes the entry from its pending list. Once no
 * entries are pending, every waiting listener hears either success or the error of the first
 * failed required param. equals and hashCode use only Uri, body and headers, so appending params
 * changes both.
 */
package com.evvizo.jingitcore.networking;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class RestAPIRequest {

	public final static String HEADER_FLAG = "-H";

	private Uri uri;
	private List<RestAPIHeader> mHeaders;
	/**
	 * Defaults to "" and setBody rejects null, which lets equals call mBody.equals without a null
	 * check.
	 */
	private String mBody = "";
	private AuthMode authMode;
	private long cacheTimeout;
	
	private List<AsyncRestAPIRequestParams> pendingOptionalAsyncParams;
	private List<AsyncRestAPIRequestParams> pendingRequiredAsyncParams;
	/**
	 * Required params that finished unsuccessfully; only the first one's error reason is reported
	 * to listeners.
	 */
	private List<AsyncRestAPIRequestParams> failedRequiredAsyncParams;

	/**
	 * Listeners waiting for pending params; cleared once notified so each hears at most once.
	 */
	private List<ParamsReadyListener> paramsReadyListeners;

    public enum AuthMode {USER_TOKEN, CLIENT_TOKEN, NONE}

    public interface AsyncRestAPIRequestParams {
		public void setParentRequest(RestAPIRequest parentRequest);
		public boolean areParamsAppliedSuccessfully();
		public List<BasicNameValuePair> getParams();
        FutureWebResult.ErrorReason getErrorReason();
    }

	public interface ParamsReadyListener {
		void onAllParamsAdded();
        void onRequiredParamsMissing(FutureWebResult.ErrorReason error);
	}

    /** Requests new in respect to equality. New being defined as new data, new headers, or a new location on the Internet.
	 */
	public RestAPIRequest(Uri uri, List<RestAPIHeader> aHeaders, String aBody) {
		mHeaders = new ArrayList<>();
		authMode = AuthMode.NONE;
		cacheTimeout = 0;
		pendingOptionalAsyncParams = new ArrayList<>();
		pendingRequiredAsyncParams = new ArrayList<>();
		failedRequiredAsyncParams = new ArrayList<>();
		paramsReadyListeners = new ArrayList<>();

		setUri(uri);

		if (aHeaders != null) {
			// Copies the caller's list so later addHeader calls do not change it.
			mHeaders = new ArrayList<>(aHeaders);
		}
		if(aBody != null){
			setBody(aBody);
		}
	}

	/** Adds a header to this request. Simply call this method as many times as required.
	 */
	public void addHeader(RestAPIHeader aHeader) {
		if (mHeaders == null) {
			mHeaders = new ArrayList<>();
		}
		mHeaders.add(aHeader);
	}

	/** Returns an unmodifiable list of every header that will be applied to this request. */
	public List<RestAPIHeader> getAllHeaders() {
		return Collections.unmodifiableList(mHeaders);
	}
	
	/** Sets the data (body) of the HTTP request. */
	public void setBody(String aData) {
		if (aData == null) {
			throw new NullPointerException("aData cannot be null when calling setBody()");
		}
		mBody = aData;
	}

	/** Returns an HTTP request data (body). */
	public String getBody() {
		return mBody;
	}
	
	private void setUri(Uri uri) {
		if (uri == null) {
			throw new NullPointerException("endpoint Uri cannot be null");
		}
		this.uri = uri;
	}

	/** Returns the endpoint of this request. **/
	public Uri getUri() {
		return this.uri;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines Uri, body and headers with multiplier 31, consistent with the fields equals
		// compares.
		result = prime * result + ((uri == null) ? 0 : uri.hashCode());
		result = prime * result + ((mBody == null) ? 0 : mBody.hashCode());
		result = prime * result + ((mHeaders == null) ? 0 : mHeaders.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object aOther) {
		boolean sAreEqual = false;
		if (aOther instanceof RestAPIRequest) {
			RestAPIRequest sOther = (RestAPIRequest) aOther;
			// Header comparison uses List.equals, so the same headers in a different order make
			// requests unequal.
			if (uri.equals(sOther.uri) && mBody.equals(sOther.mBody) &&
					mHeaders.equals(Collections.unmodifiableList(sOther.mHeaders))) {
				sAreEqual = true;
			}
		}
		return sAreEqual;
	}

	@Override
	public String toString() {
		String sHeaderString = "";
		// Builds a command-line style string: the Uri, then each header as -H "name:value", then
		// the body after -d.
		for (RestAPIHeader sHeader : mHeaders) {
			sHeaderString = sHeaderString + " " + sHeader.toString();
		}
		if (mBody == null) {
			return uri.toString() + sHeaderString;
		}
		return uri.toString() + sHeaderString + " -d \"" + mBody + "\"";
	}

    /** Returns the authentication mode required for this request.
     * Defaults to AuthMode.NONE.
     * @return Authentication required for this request. **/
    public AuthMode getAuthMode() { return authMode; }

    public void setRequiresUserToken() { authMode = AuthMode.USER_TOKEN; }

    public boolean doesRequireUserToken() { return (authMode == AuthMode.USER_TOKEN); }

    public void setRequiresClientCredential() { authMode = AuthMode.CLIENT_TOKEN; }

    /**
     * Adds to the pending list before setParentRequest because an already-finished param calls
     * back onAsyncParamsFinished at once. That callback must find the entry there to remove it;
     * otherwise it would stay pending forever.
     */
    public synchronized void addOptionalAsyncParams(AsyncRestAPIRequestParams asyncParams) {
        pendingOptionalAsyncParams.add(asyncParams);
        asyncParams.setParentRequest(this);
	}

    public synchronized boolean areAsyncParamsFinished() {
        return (pendingOptionalAsyncParams.size() <= 0
                && pendingRequiredAsyncParams.size() <= 0);
    }
	
	public synchronized boolean hasFailedRequiredParams() {
		return (failedRequiredAsyncParams.size() > 0);
	}
	
	/**
	 * Answers immediately when nothing is pending; otherwise queues the listener for
	 * onAsyncParamsFinished to notify.
	 */
	public synchronized void runAfterAsyncParamsAdded(ParamsReadyListener paramsReadyListener) {
		if (areAsyncParamsFinished()) {
			if (hasFailedRequiredParams()) {
                AsyncRestAPIRequestParams firstFailedAsyncParam = failedRequiredAsyncParams.get(0);
                FutureWebResult.ErrorReason failReason = firstFailedAsyncParam.getErrorReason();
				paramsReadyListener.onRequiredParamsMissing(failReason);
			} else {
				paramsReadyListener.onAllParamsAdded();
			}
		} else {
			paramsReadyListeners.add(paramsReadyListener);
		}
	}

    public synchronized void onAsyncParamsFinished(AsyncRestAPIRequestParams asyncParams) {
		if (asyncParams.areParamsAppliedSuccessfully()) {
			// Successful params are appended as query parameters to a rebuilt Uri; for example,
			// lat and lon entries extend the Uri's query with two more pairs.
			Uri.Builder sNewUri = uri.buildUpon();
			UrlConnectionManager.appendUriParamList(sNewUri, asyncParams.getParams());
            setUri(sNewUri.build());
		}
		
		/* Remove from the pending list; failed required params go to the failed list */
		if (pendingOptionalAsyncParams.contains(asyncParams)) {
			pendingOptionalAsyncParams.remove(asyncParams);
		} else if (pendingRequiredAsyncParams.contains(asyncParams)) {
			pendingRequiredAsyncParams.remove(asyncParams);
			if (!asyncParams.areParamsAppliedSuccessfully()) {
				failedRequiredAsyncParams.add(asyncParams);
			}
		}
		
		// Fires only when the last pending entry finishes; clearing the listener list afterwards
		// prevents a repeat notification.
		if (areAsyncParamsFinished()) {
			if (hasFailedRequiredParams()) {
				AsyncRestAPIRequestParams firstFailedAsyncParam = failedRequiredAsyncParams.get(0);
                FutureWebResult.ErrorReason failReason = firstFailedAsyncParam.getErrorReason();
				for (ParamsReadyListener paramsReadyListener : paramsReadyListeners) {
					paramsReadyListener.onRequiredParamsMissing(failReason);
				}
			} else {
				for (ParamsReadyListener paramsReadyListener : paramsReadyListeners) {
					paramsReadyListener.onAllParamsAdded();
				}
			}
			paramsReadyListeners.clear();
		}
	}
	
	/**
	 * Only stored here; no code in this class reads it.
	 */
	public void setCacheTimeout(long cacheTimeout) { this.cacheTimeout = cacheTimeout; }
	
	public long getCacheTimeout() { return cacheTimeout; }
}
