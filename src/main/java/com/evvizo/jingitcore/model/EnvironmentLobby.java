/*
 * Gson-filled description of one environment's web services: a scheme, a domain and a set of
 * endpoint paths, each getter joining them into a Uri. Some getters read a path from the endpoints
 * object, some add a "/json" prefix to it, and others use a fixed path that is only chosen when
 * endpoints exists. The lobby carries its own cache timeout measured from its construction time,
 * and expire forces it stale.
 */
package com.evvizo.jingitcore.model;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.CrashlyticsHelper;

/**
 * A lobby that holds the locations of various endpoints that we may need to access in a cycle.
 *
 */
public class EnvironmentLobby {
	private static final String LOGTAG = EnvironmentLobby.class.getSimpleName();

	/**
	 * Set from the elapsed-realtime clock when the object is built, so isExpired compares against
	 * the same clock.
	 */
	private long downloadTime = SystemClock.elapsedRealtime();

	/**
	 * Defaults to 0 when the JSON omits it, which makes the lobby stale as soon as the clock moves
	 * past downloadTime.
	 */
	@SerializedName("lobbyCacheTimeoutSeconds")
	private long lobbyCacheTimeoutSeconds = 0l;

	// URI scheme, prepended to the domain
	@SerializedName("scheme")
	private String scheme;

	// Domain of the web services root
	@SerializedName("domain")
	private String domain;

	// Path endpoint values
	@SerializedName("endpoints")
	private LobbyEndpoints endpoints;

	private final class LobbyEndpoints {

		@SerializedName("profile")
		private String profile;

		@SerializedName("registrationFlow")
		private String registrationFlow;

		@SerializedName("loginFlow")
		private String loginFlow;

		@SerializedName("rootChannel")
		private String rootChannel;

		@SerializedName("deviceLaunch")
		private String deviceLaunch;

		@SerializedName("supportRequest")
		private String supportRequest;

		@SerializedName("retailers")
		private String retailers;

	}

	public final String getScheme() {
		return scheme;
	}

	public final String getDomain() {
		return domain;
	}

	/**
	 * Without endpoints, this only logs an error and still parses scheme plus domain plus the
	 * given path, so callers get the bare root Uri rather than an exception.
	 */
	private Uri getUri(String relativeUrl) {
		if (endpoints == null) {
			CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "Unable to get an endpoint from the lobby for " + domain, new NullPointerException());
		}

		return Uri.parse(scheme + domain + relativeUrl);
	}

	public final Uri getProfile() {
		// Each getter passes an empty path when endpoints is missing, so the result falls back to
		// the root built from scheme and domain.
		return getUri((endpoints != null) ? endpoints.profile : "");
	}

	public final Uri getWallets() {
		return getUri((endpoints != null) ? "/jfs/user/wallet/v3" : "");
	}

	public final Uri getIdentityToken() {
		return getUri((endpoints != null) ? "/identity/oauth/token" : "");
	}

	public final Uri getRegistrationFlowUri() {
		return getUri((endpoints != null) ? endpoints.registrationFlow : "");
	}

	public final Uri getLoginFlowUri() {
		return getUri((endpoints != null) ? endpoints.loginFlow : "");
	}

	public final Uri getRootChannel() {
		return getUri((endpoints != null) ? endpoints.rootChannel : "");
	}

	public final Uri getDeviceLaunch() {
		// The "/json" prefix sits in front of the server-sent path, so "/launch" becomes
		// "/json/launch".
		return getUri((endpoints != null) ? "/json" + endpoints.deviceLaunch : "");
	}

	public final Uri getSupportRequest() {
		return getUri((endpoints != null) ? "/json" + endpoints.supportRequest : "");
	}

	public final Uri getRetailers() {
		return getUri((endpoints != null) ? "/json" + endpoints.retailers : "");
	}

	public final Uri getDigimarc() {
		return getUri((endpoints != null) ? "/digimarc" : "");
	}

	public final Uri getRedirect() {
		return getUri((endpoints != null) ? "/json/users/redirectionCode" : "");
	}

	public final Uri getOffer() {
		return getUri((endpoints != null) ? "/json/offer" : "");
	}

	public final Uri getEngagement() {
		return getUri((endpoints != null) ? "/ws/engagement" : "");
	}

	/** @return Whether the lobby is expired */
	public final boolean isExpired() {
		// The timeout is in seconds and is scaled to milliseconds; for example downloadTime 5000
		// with a 60 second timeout turns expired once the clock passes 65000.
		return (downloadTime + 1000 * lobbyCacheTimeoutSeconds) < SystemClock.elapsedRealtime();
	}

	/** Expires the lobby */
	public final void expire() {
		// Moves downloadTime back a whole timeout (in ms) before the clock's start, so isExpired
		// is true from now on.
		downloadTime = -1000 * lobbyCacheTimeoutSeconds - 1;
	}

	@Override
	public String toString() {
		return "EnvironmentLobby [downloadTime=" + downloadTime + ", lobbyCacheTimeoutSeconds=" + lobbyCacheTimeoutSeconds + ", scheme=" + scheme + ", domain=" + domain + ", endpoints=" + endpoints + "]";
	}
}
