package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Profile refers to one of a user's {@link Account}s.
 *
 */
public class Profile implements Serializable {
	/**
	 * JSON keys differ from the field names. Renaming fields is harmless, but changing the
	 * serialized names breaks parsing.
	 */
	@SerializedName("userId")
	private int mId;

	@SerializedName("email")
	private String mEmailAddress;

	@SerializedName("firstName")
	private String mFirstName;

	public final int getId() {
		return mId;
	}

	public final String getEmail() {
		return mEmailAddress;
	}

	public final String getFirstName() {
		return mFirstName;
	}

	/**
	 * Gson builds instances; there is no public way to create one.
	 */
	private Profile() {
		// hide ctor for Gson
	}
}
