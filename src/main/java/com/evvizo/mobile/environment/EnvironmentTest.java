package com.evvizo.mobile.environment;

import com.evvizo.jingitcore.model.EnvironmentLobby;

/**
 * Implementation for the Test Environment.
 */
public final class EnvironmentTest extends Environment {

	@Override
	public final EnvironmentLobby
	getLobby() {
		// Delegates to the lobby EvvizoCore holds at call time, picking its test entry.
		EnvironmentManager environmentManager = com.evvizo.mobile.environment.EnvironmentManager.getInstance();
		return environmentManager.getLobby().getTestLobby();
	}

	@Override
	public final String
	getIdentityKey() {
		// Stays null when the package name is null, so callers receive no key.
		String identityKey = null;
		EnvironmentManager environmentManager = EnvironmentManager.getInstance();
		String packageName = environmentManager.getPackageName();
		if (packageName != null) {
			// A package name containing "storeco" selects STORECO_TEST. Any other package uses
			// EVVIZO_TEST.
			if (packageName.contains("storeco")) {
				identityKey = ClientSecretValues.STORECO_TEST.getClientIdentitySecret();
			} else {
				identityKey = ClientSecretValues.EVVIZO_TEST.getClientIdentitySecret();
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
		return "<FLURRY_API_KEY>";
	}

	@Override
	public final String
	getFacebookAppId() {
		return "<FACEBOOK_APP_ID>";
	}

	@Override
	public final String
	getFaqURL() {
		return "https://test.company.example/home/faq/";
	}

	/**
	 * Must stay 3 to match EnvironmentManager's lookups. This is the id stored in preferences.
	 */
	@Override
	public final int
	getId() {
		return 3;
	}
}
