package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;

/**
 * A lobby that holds the locations of various endpoints that we may need to access in a cycle.
 *
 */
public class Lobby {

	/**
	 * Sandbox and perf have no key here, so they are reachable only through expireAll and
	 * toString.
	 */
	public static enum EnvironmentKey {
		PRODUCTION,
		ALPHA,
		TEST
	}

	@SerializedName("production")
	private EnvironmentLobby productionLobby;

	@SerializedName("sandbox")
	private EnvironmentLobby sandboxLobby;

	@SerializedName("alpha")
	private EnvironmentLobby alphaLobby;

	@SerializedName("test")
	private EnvironmentLobby testLobby;

	@SerializedName("perf")
	private EnvironmentLobby perfLobby;

	/**
	 * @param key the lobby needed (see {@link EnvironmentKey})
	 * @return an environment lobby based off of {@code key} or null if a lobby is not identified by {@code key}.
	 */
	public final EnvironmentLobby getLobby(EnvironmentKey key) {
		// Stays null for any key the switch does not handle, or when that environment was absent
		// from the JSON.
		EnvironmentLobby lobby = null;
		// Switching on a null key throws NullPointerException.
		switch (key) {
			case PRODUCTION:
				lobby = productionLobby;
				break;
			case ALPHA:
				lobby = alphaLobby;
				break;
			case TEST:
				lobby = testLobby;
				break;
		}
		return lobby;
	}

	public final EnvironmentLobby getProductionLobby() {
		return productionLobby;
	}

	public final EnvironmentLobby getAlphaLobby() {
		return alphaLobby;
	}

	public final EnvironmentLobby getTestLobby() {
		return testLobby;
	}

	@Override
	public String toString() {
		return "Lobby [productionLobby=" + productionLobby + ", sandboxLobby=" + sandboxLobby + ", alphaLobby=" + alphaLobby + ", testLobby=" + testLobby + ", perfLobby=" + perfLobby + "]";
	}

	/**
	 * Expires all environment lobbies
	 */
	public final void expireAll() {
		if (productionLobby != null) {
			productionLobby.expire();
		}

		if (sandboxLobby != null) {
			sandboxLobby.expire();
		}

		if (alphaLobby != null) {
			alphaLobby.expire();
		}

		if (testLobby != null) {
			testLobby.expire();
		}

		if (perfLobby != null) {
			perfLobby.expire();
		}
	}
}
