/*
 * Experience kinds that Gson matches from JSON strings; UNKNOWN has no annotation and is the
 * fallback other models use.
 */
package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;

public enum ExperienceType {
	
	UNKNOWN,
	
	@SerializedName("STANDARD")
	STANDARD,
	
	@SerializedName("CHECKIN")
	CHECKIN,
	
	@SerializedName("OFFER")
	OFFER,
	
	@SerializedName("CHANNEL")
	CHANNEL
}
