package com.evvizo.jingitcore.networking;

public final class RestAPIHeader {
	private String mPropertyName;
	private String mPropertyValue;

	public RestAPIHeader(String aPropertyName, String aPropertyValue) {
		mPropertyName = aPropertyName;
		mPropertyValue = aPropertyValue;
	}

	/**
	 * Returns the 'name' of the HTTP header as it would be declared at the start of an HTTP header. For example:
	 * "X-IORG-FBS-KEY" is the 'name' of the HTTP header "X-IORG-FBS-KEY: 1234567aBCDEFG".
	 * 
	 * @return the first part of an HTTP header.
	 */
	public String getHeaderName() {
		return mPropertyName;
	}

	/**
	 * Returns the 'value' of the HTTP header as it would be declared after the 'name': 
	 * For example: "1234567aBCDEFG" is the 'value' of the HTTP header "X-IORG-FBS-KEY: 1234567aBCDEFG".
	 * 
	 * @return the second part of an HTTP header.
	 */
	public String getHeaderValue() {
		return mPropertyValue;
	}

	/**
	 * Name and value must be non-null; both are compared case-sensitively.
	 */
	@Override
	public boolean equals(Object aOther) {
		boolean sAreEqual = false;
		if (aOther instanceof RestAPIHeader) {
			RestAPIHeader sOther = (RestAPIHeader) aOther;
			if (mPropertyName.equals(sOther.mPropertyName) && mPropertyValue.equals(sOther.mPropertyValue)) {
				sAreEqual = true;
			}
		}
		return sAreEqual;
	}

	@Override
	public String toString() {
		// Renders in command-line header form, e.g. -H "Accept:text/plain".
		return RestAPIRequest.HEADER_FLAG + " \"" + mPropertyName + ":" + mPropertyValue	+ "\"";
	}

	@Override
	public int hashCode() {
		// Built only from the fields used by equals, so equal headers hash equally.
		int hash = 3;
		hash *= mPropertyName.hashCode();
		hash *= 5;
		hash *= mPropertyValue.hashCode();
		return hash;
	}
}
