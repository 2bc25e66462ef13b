package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;

/**
 * A call was made to the channel redirector through www
 * Found out what experience the user wants and what channel
 * they're trying to access
 */
public class JChannelRedirectorResult {
	/**
	 * The result of a channel redirection
	 * 'channelUrl' if doing the channel redirection dance.
	 * 'engagement.uri' if doing the actual engagement redirection dance.
	 * We account for either case, and only ever use either channelUrl or experienceUrl.
	 * The type and channel names are related to experienceUrl.
	 * @see {@link #experienceUrl()} and {@link #type()}
	 */
	@SerializedName("channelUrl")
	private String channelUrl = "";

	/**
	 * Static nested class that Gson fills from the "engagement" object.
	 */
	private static final class Engagement {
		@SerializedName("uri")
		private String experienceUrl = "";

		@SerializedName("type")
		private ExperienceType type = ExperienceType.UNKNOWN;
	}

	/**
	 * This default holds when the key is absent. An explicit JSON null replaces it, hence the null
	 * checks below.
	 */
	@SerializedName("engagement")
	private Engagement engagement = new Engagement();

	/**
	 * A no-arg constructor lets Gson run the field initializers, so the empty-string and UNKNOWN
	 * defaults apply.
	 */
	private JChannelRedirectorResult() {
		// hide ctor for Gson
	}

	/**
	 * @return URL of the inbound experience.
	 * This should only be used for the engagement redirection dance.
	 * If a channel redirection was made, make call again with this.
	 */
	public final String experienceUrl() {
		return (engagement != null) ? engagement.experienceUrl : "";
	}

	/**
	 * @return Type of experience called for. This may be a specific {@link ExperienceType#STANDARD} experience,
	 * or this may be an engagement for a given type.
	 */
	public final ExperienceType type() {
		return (engagement != null && engagement.type != null) ? engagement.type : ExperienceType.UNKNOWN;
	}

}
