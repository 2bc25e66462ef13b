package com.evvizo.mobile.environment;

import com.evvizo.jingitcore.model.EnvironmentLobby;

/**
 * Implementation for the Production Environment.
 * 
 */
public final class EnvironmentProduction extends Environment {

	@Override
	public final EnvironmentLobby
	getLobby() {
		// The lobby comes from EvvizoCore on every call, so it reflects the Lobby loaded at that
		// moment.
		EnvironmentManager environmentManager = com.evvizo.mobile.environment.EnvironmentManager.getInstance();
		return environmentManager.getLobby().getProductionLobby();
	}

	@Override
	public final String
	getIdentityKey() {
		// Stays null when the package name is null, so no key is returned in that case.
		String identityKey = null;
		EnvironmentManager environmentManager = EnvironmentManager.getInstance();
		String packageName = environmentManager.getPackageName();
		if (packageName != null) {
			// A package name containing "storeco" selects STORECO_PRODUCTION. Any other package
			// uses EVVIZO_PRODUCTION.
			if (packageName.contains("storeco")) {
				identityKey = ClientSecretValues.STORECO_PRODUCTION.getClientIdentitySecret();
			} else {
				identityKey = ClientSecretValues.EVVIZO_PRODUCTION.getClientIdentitySecret();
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
		return "https://www.company.example/home/faq/";
	}

	/**
	 * Must stay 1. EnvironmentManager maps 1, and every unknown id, to this environment.
	 */
	@Override
	public final int
	getId() {
		return 1;
	}
}
