/*
 * Gson-mapped description of a form request: its URL, HTTP method, polling interval and timeout,
 * the kind of response expected and how to authenticate. The getters turn missing values into
 * defaults, so callers get POST, an empty response and user-token auth when the server leaves
 * those out. ResponseType also maps each kind of response to the result class it is parsed into.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.networking.AuthToken;

import java.io.Serializable;

public class DynamicFormAction implements Serializable {

    private static final String LOGTAG = DynamicFormAction.class.getSimpleName();

    public enum FormPostHttpMethod {
        @SerializedName("POST")
        POST,
        @SerializedName("PUT")
        PUT
    }

    /**
     * Each constant names the DynamicFormResult class a response of that kind is parsed into; the
     * JSON value "null" maps to EMPTY, whose result class carries no data.
     */
    public enum ResponseType {
        @SerializedName("oauthToken")
        OAUTH_TOKEN() {
            @Override
            public final Class<AuthToken> getResultImplementation() {
                return AuthToken.class;
            }
        },
        @SerializedName("null")
        EMPTY() {
            @Override
            public final Class<DynamicFormEmptyResult> getResultImplementation() {
                return DynamicFormEmptyResult.class;
            }
        };

        public abstract Class<? extends DynamicFormResult> getResultImplementation();
    }

    public enum AuthenticationType {
        @SerializedName("oauthUserToken")
        OAUTH_USER_TOKEN,
        @SerializedName("oauthClientCredentials")
        OAUTH_CLIENT_CREDENTIALS,
        @SerializedName("oauthClientToken")
        OAUTH_CLIENT_TOKEN
    }

    /**
     * These wrappers mirror the nested object with a "type" key found under "response" and
     * "authentication".
     */
    private class ResponseInfo implements Serializable {
        @SerializedName("type")
        private ResponseType type;
    }

    private class AuthenticationInfo implements Serializable {
        @SerializedName("type")
        private AuthenticationType type;
    }

    @SerializedName("url")
    private String url;

    @SerializedName("httpMethod")
    private FormPostHttpMethod httpMethod;

    @SerializedName("response")
    private ResponseInfo response;

    @SerializedName("authentication")
    private AuthenticationInfo authentication;

    /**
     * Both timings read as 0 when their keys are absent, since Gson leaves primitive fields at
     * their Java default.
     */
    @SerializedName("intervalMillis")
    private long intervalMillis;

    @SerializedName("timeoutMillis")
    private long timeoutMillis;


    public final String getUrl() {
        return url;
    }

    public final long getIntervalMillis() {
        return intervalMillis;
    }

    public final long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Deprecated
    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * Logs a warning and falls back to user-token auth when the authentication block or its type
     * is absent.
     */
    public final AuthenticationType getAuthenticationType() {
        if ((authentication == null) || (authentication.type == null)) {
            CrashlyticsHelper.log(android.util.Log.WARN, LOGTAG, "No auth type specified, default to user token");
            return AuthenticationType.OAUTH_USER_TOKEN; // Default to userToken
        }

        return authentication.type;
    }
    public final ResponseType getResponseType() {
        if ((response == null) ||
                (response.type == null)) {
            return ResponseType.EMPTY;
        }

        return response.type;
    }

    public final FormPostHttpMethod getHttpMethod() {
        return (httpMethod != null) ? httpMethod : FormPostHttpMethod.POST; /* POST is default*/
    }
}
