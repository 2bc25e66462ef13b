package com.evvizo.mobile.environment;

/**
 * Interface meant for obtaining the client secret connected to a specific {@link com.evvizo.mobile.environment.Environment
 * } .
 */
public interface ClientSecret {

	/**
	 * Returns the client secret for authentication purposes.
	 *
	 * @return String value representing the secret.
	 */
	String getClientIdentitySecret();
}
