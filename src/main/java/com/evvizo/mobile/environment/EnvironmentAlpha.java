package com.evvizo.mobile.environment;

import com.evvizo.jingitcore.model.EnvironmentLobby;

/**
 * Implementation for the Alpha Environment.
 * 
 */
public final class EnvironmentAlpha extends Environment {

	/**
	 * Resolves through the lobby that EvvizoCore currently holds, so the result follows whatever
	 * Lobby it has loaded.
	 */
	@Override
	public final EnvironmentLobby
	getLobby() {
		EnvironmentManager environmentManager = com.evvizo.mobile.environment.EnvironmentManager.getInstance();
		return environmentManager.getLobby().getAlphaLobby();
	}

	@Override
	public final String
	getIdentityKey() {
		// Stays null when the package name is null, so callers get no key instead of a default.
		String identityKey = null;
		EnvironmentManager environmentManager = EnvironmentManager.getInstance();
		String packageName = environmentManager.getPackageName();
		if (packageName != null) {
			// Any package name containing "storeco" selects STORECO_ALPHA. Every other package
			// gets EVVIZO_ALPHA.
			if (packageName.contains("storeco")) {
				identityKey = ClientSecretValues.STORECO_ALPHA.getClientIdentitySecret();
			} else {
				identityKey = ClientSecretValues.EVVIZO_ALPHA.getClientIdentitySecret();
			}
		}
		return identityKey;
	}

	@Override
	public final String
	getPushNotificationSenderKey() {
		return "<PUSH_SENDER_ID>";
	}

	@Override
	public final String
	getFlurryApiKey() {
		return null;
	}
	
	@Override
	public final String
	getFacebookAppId() {
		return "<FACEBOOK_APP_ID>";
	}

	@Override
	public final String
	getFaqURL() {
		return "https://alpha.company.example/home/faq/";
	}

	/**
	 * Must stay 5 to match EnvironmentManager's lookups. This is the id saved to preferences.
	 */
	@Override
	public final int
	getId() {
		return 5;
	}
}
