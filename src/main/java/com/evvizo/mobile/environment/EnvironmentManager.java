package com.evvizo.mobile.environment;

import android.util.Log;

import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.Lobby;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.EvvizoApplication;

/**
 * This class is responsible for the singleton instance of {@link com.evvizo.mobile.environment.Environment}. A house class purely to manage deployment environments.
 * 
 */
public final class EnvironmentManager {

	/**
	 * LOGTAG for convenience.
	 */
	private static final String LOGTAG = new Object() {
	}.getClass().getEnclosingClass().getSimpleName();

	/**
	 * All deployment environments available.
	 */
	private static final Environment PRODUCTION = new EnvironmentProduction();
	/**
	 * These instances are shared. getEnvironmentById always returns one of these three, so
	 * identity comparison works.
	 */
	private static final Environment ALPHA = new EnvironmentAlpha();
	private static final Environment TEST = new EnvironmentTest();

	/**
	 * Instance of Environment.
	 */
	private Environment currentEnvironment;

	/**
	 * Lazy initialization of the {@link com.evvizo.mobile.environment.EnvironmentManager}.
	 */
	private static final class EnvironmentManagerHolder {

		/**
		 * The JVM initializes this holder class only on the first getInstance() call, and only
		 * once even with concurrent callers, without explicit locking.
		 */
		public static final EnvironmentManager INSTANCE = new EnvironmentManager();
	}

	/**
	 * Returns the reference to the {@link EnvironmentManager} creating the instance if necessary.
	 * 
	 * @return EnvironmentManager the reference to the instance
	 */
	public static EnvironmentManager
	getInstance() {
		return EnvironmentManagerHolder.INSTANCE;
	}

	/**
	 * Constructor for the {@link EnvironmentManager}.
	 */
	private
	EnvironmentManager() {
		// Store the current environment
		int currentEnvId = AppPreferences.getAppPreferences().getEnvironmentId();
		// Runs once per process. An unset or unknown stored id resolves to Production, so
		// currentEnvironment is never null here.
		currentEnvironment = getEnvironmentById(currentEnvId);
	}

	/**
	 * Returns the instance of the desired {@link com.evvizo.mobile.environment.Environment}.
	 *
	 * @param id The id of
	 *           the desired {@link com.evvizo.mobile.environment.Environment}
	 * @return {@link com.evvizo.mobile.environment.Environment} instance for the given id, Production if the id is unknown
	 */
	public static Environment
	getEnvironmentById(int id) {
		final Environment environment;
		// Ids 1, 3 and 5 must match getId() of Production, Test and Alpha. -1 and every other id
		// log a warning and fall back to Production.
		switch (id) {
		case 1:
			environment = PRODUCTION;
			break;
		case 3:
			environment = TEST;
			break;
		case 5:
			environment = ALPHA;
			break;
		case -1:
		default:
			Log.w(LOGTAG, "Unable to determine the correct Environment with id: '" + id + "'. Returning Production Environment.");
			environment = PRODUCTION;
			break;
		}
		return environment;
	}

	/**
	 * Returns the instance of the desired {@link Lobby.EnvironmentKey}.
	 *
	 * @param id The id of the desired {@link Lobby.EnvironmentKey}
	 * @return {@link Lobby.EnvironmentKey} for the given id, Production if the id is unknown
	 */
	public static Lobby.EnvironmentKey
	getEnvironmentKey(int id) {
		final Lobby.EnvironmentKey environment;
		// Keep these cases in step with getEnvironmentById, so that an id resolves to the same
		// environment in both lookups.
		switch (id) {
		case 1:
			environment = Lobby.EnvironmentKey.PRODUCTION;
			break;
		case 3:
			environment = Lobby.EnvironmentKey.TEST;
			break;
		case 5:
			environment = Lobby.EnvironmentKey.ALPHA;
			break;
		case -1:
		default:
			Log.w(LOGTAG, "Unable to determine the correct Environment with id: '" + id + "'. Returning Production Environment.");
			environment = Lobby.EnvironmentKey.PRODUCTION;
			break;
		}
		return environment;
	}

	/**
	 * Returns the packageName of the client being run.
	 * 
	 * @return package name of the client using Evvizo
	 */
	protected static String getPackageName() {
		// The application's own package name is what picks the client secret in each Environment.
		EvvizoApplication evvizoApplication = EvvizoApplication.getInstance();
		return evvizoApplication.getPackageName();
	}

	/**
	 * Returns the current lobby fetched from {@link com.evvizo.jingitcore.EvvizoCore}.
	 * 
	 * @return The current Lobby
	 */
	public static Lobby
	getLobby() {
		return EvvizoCore.getInstance().getLobby();
	}

	/**
	 * Returns the currently selected {@link com.evvizo.mobile.environment.Environment}.
	 * 
	 * @return An instance of the current Environment being used
	 */
	public final Environment
	getEnvironment() {
		// Changes only through saveEnvironment. The stored id is read again only when the manager
		// is constructed.
		return currentEnvironment;
	}

	/**
	 * Sets the given {@link com.evvizo.mobile.environment.Environment} and stores its id in the preferences.
	 * 
	 * @param environment An instance of the Environment to set to
	 */
	public final void
	saveEnvironment(Environment environment) {
		// The in-memory choice changes at once. The stored id takes effect on the next
		// construction of the manager.
		currentEnvironment = environment;
		AppPreferences.getAppPreferences().saveEnvironmentId(environment.getId());
	}

}
