/*
 * Gson-filled wrapper for the next URL; it reads as an empty string when the JSON omits it.
 */
package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;

public class JRedirectorResult {
	@SerializedName("nextUrl")
	private String nextUrl = "";

	private JRedirectorResult() {
		// hide ctor for Gson
	}

	public final String getNextUrl() {
		return nextUrl;
	}
}
