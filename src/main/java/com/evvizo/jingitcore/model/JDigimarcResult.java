/*
 * Gson-filled redirect URLs; the short code is the text after the last '#' in the mobile redirect
 * URL.
 */
package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;

public class JDigimarcResult {
	@SerializedName("nativeRedirectUrl")
	private String nativeRedirectUrl = "";

	@SerializedName("mobileRedirectUrl")
	private String mobileRedirectUrl = "";

	private JDigimarcResult() {
		// hide ctor for Gson
	}

	public final String getShortCode() {
		String strCode = "";
		// split drops trailing empty pieces, so "a#b" gives "b", while "a#" or a URL without '#'
		// gives one piece and an empty code.
		String[] urlParts = mobileRedirectUrl.split("#");
		if(urlParts.length > 1) {
			strCode = urlParts[urlParts.length-1];
		}
		return strCode;
	}
}
