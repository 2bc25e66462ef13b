/*
 * Holds the access and refresh tokens that Gson fills from the JSON keys access_token and
 * refresh_token after login, and renders the access token as an HTTP bearer authorization line.
 */
package com.evvizo.jingitcore.networking;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.model.flow.DynamicFormResult;

import java.io.Serializable;

/**
 * Bean object that contains the data returned from the web after a successful login
 */
public class AuthToken implements DynamicFormResult, Serializable {

    private static final String LOGTAG = AuthToken.class.getSimpleName();

    @SerializedName("access_token")
    private String mAuthTokenString;

    @SerializedName("refresh_token")
    private String mRefreshTokenString;

    /**
     * Private, so outside code cannot build one directly; Gson creates instances by reflection.
     */
    private AuthToken() {
        //Empty constructor
    }

    public final String getRefreshToken() {
        return mRefreshTokenString;
    }

    public final String getAccessToken() {
        return mAuthTokenString;
    }

    @Override
    public String toString() {
        // For access token "abc" this yields "Authorization: Bearer abc"; a null token gives
        // "Authorization: Bearer null".
        return "Authorization: Bearer " + this.mAuthTokenString;
    }
}
