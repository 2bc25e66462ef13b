/*
 * Holds process-wide SDK state in one lazily created instance: the application Context, client
 * key, lobby URL and key, debug flag, access token and a suspicious-location callback. start()
 * fills in the context and settings, and isStarted() only checks that the context is non-null, so
 * each method that opens SharedPreferences needs start() first. The lobby and refresh token
 * persist in com.evvizo.app_preferences, while the access token lives only in memory.
 */
package com.evvizo.jingitcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.evvizo.jingitcore.model.EnvironmentLobby;
import com.evvizo.jingitcore.model.Lobby;

public class EvvizoCore {
	private static final String LOGTAG = EvvizoCore.class.getSimpleName();

	private Context context;
	private Lobby lobby;
	private Lobby.EnvironmentKey lobbyKey;
	private String clientKey;
	private Uri lobbyUrl;
	private boolean debugMode = false;
	private String userAccessToken = "";
	private Runnable suspiciousLocationAction = null;

	/**
	 * Holds the lazily created shared instance.
	 */
	private static final class Holder {
		/**
		 * Created when Holder is first touched, and JVM class initialisation makes this happen
		 * once even across threads.
		 */
		public static final EvvizoCore instance = new EvvizoCore();
	}

	/**
	 * Must be called before start().
	 */
	public static void setDebugMode(boolean debugMode) {
		// Throws once start() has stored a non-null context. start(null, ...) leaves this still
		// allowed.
		if (Holder.instance.isStarted()) {
			throw new RuntimeException("Debug mode must be set before starting EvvizoCore.");
		}
		Holder.instance.debugMode = debugMode;
	}

	/**
	 * Stores the context and settings that the rest of this module reads.
	 * 
	 * @param applicationContext
	 * @param clientKey
	 * @param lobbyUrl
	 * @param lobbyKey
	 */
	public static void start(final Context applicationContext, final String clientKey, final Uri lobbyUrl, final Lobby.EnvironmentKey lobbyKey) {
		Holder.instance.context = applicationContext;
		Holder.instance.clientKey = clientKey;
		Holder.instance.lobbyUrl = lobbyUrl;
		Holder.instance.lobbyKey = lobbyKey;
	}

	public final boolean isStarted() {
		return context != null;
	}

	public static EvvizoCore getInstance() {
		return Holder.instance;
	}

	public final Context getContext() {
		return context;
	}

	public final String getClientKey() {
		return clientKey;
	}

	public final boolean isDebugModeOn() {
		return debugMode;
	}

	public final Uri getLobbyUrl() {
		return lobbyUrl;
	}

	public final synchronized void setLobby(final Lobby l) {
		lobby = l;

		final SharedPreferences preferences = context.getSharedPreferences("com.evvizo.app_preferences", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		// Serialised with Gson and written with commit, so the save finishes before setLobby
		// returns.
		editor.putString("lobby", new Gson().toJson(l));
		editor.commit();
	}

	public final synchronized Lobby getLobby() {
		if (lobby == null) {
			final SharedPreferences preferences = context.getSharedPreferences("com.evvizo.app_preferences", Context.MODE_PRIVATE);
			final String lobbyJson = preferences.getString("lobby", null);
			lobby = lobbyJson != null ? new Gson().fromJson(lobbyJson, Lobby.class) : null;
			if (lobby != null) {
				// A lobby restored from disk has expireAll applied before it is returned.
				lobby.expireAll();
			}
		}
		return lobby;
	}

	public final synchronized boolean isLobbyLoaded() {
		// Checks memory only and never loads, so it can be false while getLobby would still find a
		// saved lobby.
		return lobby != null;
	}

	public final EnvironmentLobby getCurrentLobby() {
		return getLobby() != null ? getLobby().getLobby(lobbyKey) : null;
	}
	
	public final void setUserAccessToken(final String t) {
        userAccessToken = t;
    }

    public final String getUserAccessToken() {
        return userAccessToken;
    }

    public final boolean isUserLoggedIn() {
        // A null or empty token counts as logged out.
        return userAccessToken != null && userAccessToken.length() > 0;
    }

    public final void saveRefreshToken(String token) {
		SharedPreferences prefs = context.getSharedPreferences("com.evvizo.app_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("refreshToken", token);
		// apply writes in the background, unlike the commit used for the lobby.
		prefsEditor.apply();
    }
    
    public final String getRefreshToken() {
		SharedPreferences prefs = context.getSharedPreferences("com.evvizo.app_preferences", Context.MODE_PRIVATE);
        // Gives an empty string when no token was saved.
        return prefs.getString("refreshToken", "");
    }

	public final void setSuspiciousLocationAction(final Runnable runnable) {
		suspiciousLocationAction = runnable;
	}

	public final void executeSuspiciousLocationAction() {
		if (suspiciousLocationAction != null) {
			// Runs on the caller's thread. Does nothing when no action is set.
			suspiciousLocationAction.run();
		}
	}
}
