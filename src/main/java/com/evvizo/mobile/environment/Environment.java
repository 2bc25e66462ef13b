package com.evvizo.mobile.environment;

import com.evvizo.jingitcore.model.EnvironmentLobby;

/**
 * The Evvizo Application supports multiple deployment environments.
 * <br>
 * All of the information needed to connect to the server of a given environment must be included in an implementation
 * of this class.
 */
public abstract class Environment {

	/**
	 * Returns the {@link com.evvizo.jingitcore.model.EnvironmentLobby} for this environment.
	 * 
	 * @return {@link EnvironmentLobby} of this environment
	 */
	public abstract EnvironmentLobby getLobby();

	/**
	 * Returns the client identity key used to communicate with the server.
	 * 
	 * @return identity key
	 */
	public abstract String getIdentityKey();

	/**
	 * Returns the sender key to be used for push notifications.
	 * 
	 * @return sender key for push notifications
	 */
	public abstract String getPushNotificationSenderKey();

	/**
	 * Returns the Flurry API Key.
	 * 
	 * @return Flurry API key
	 */
	public abstract String getFlurryApiKey();

	/**
	 * Returns the Facebook APP ID.
	 *
	 * @return Facebook APP ID
	 */
	public abstract String getFacebookAppId();

	/**
	 * Returns the link to the FAQ web page.
	 *
	 * @return String representing the link to the FAQ
	 */
	public abstract String getFaqURL();

	/**
	 * Returns the identification number for the Environment.
	 * 
	 * @return id that uniquely identifies each Environment
	 */
	public abstract int getId();
}
