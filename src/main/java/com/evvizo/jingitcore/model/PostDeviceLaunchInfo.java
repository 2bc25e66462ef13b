package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;

/**
 * Simple class to contain all information related to the user's app version according to the server
 */
public class PostDeviceLaunchInfo {
	/**
	 * Filled by Gson from the "version" object of the launch response.
	 */
	public final class Version {
		@SerializedName("deprecated")
		private boolean isDeprecated;
	}

	@SerializedName("version")
	private Version version;

	private PostDeviceLaunchInfo() {
		// hide ctor for Gson
	}

	/** @return true if the client is sufficiently deprecated that it may no longer access the server */
	public final boolean isDeprecated() {
		// A missing version block counts as not deprecated, so the client keeps access.
		return (version != null) ? version.isDeprecated : false;
	}
}
