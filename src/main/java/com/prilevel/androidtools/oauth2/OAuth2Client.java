/*
 * Holds OAuth2 client settings, built through a fluent builder, and runs token requests through
 * Access, either blocking or on a new thread with a callback. When no grant type is configured,
 * requestAccessToken uses "password" and refreshAccessToken uses "refresh_token" for that call
 * only. Package-private getters give the settings to Access, and the HTTP client, parameters and
 * headers fall back to new empty defaults when null. The client keeps no per-request state between
 * calls.
 */
package com.prilevel.androidtools.oauth2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class OAuth2Client {

    private final String clientId;
    private final String clientSecret;
    private final String url;
    private final OkHttpClient okHttpClient;
    private String scope;
    private String grantType;
    private String username;
    private String password;
    private Map<String, String> parameters;
    private Map<String, String> headers;

    /**
     * Package-private, so instances come from builder().build(); the maps are kept by reference,
     * so later changes by the caller show through.
     */
    OAuth2Client(String clientId, String clientSecret, String url, OkHttpClient okHttpClient, String scope, String grantType, String username, String password, Map<String, String> parameters, Map<String, String> headers) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.url = url;
        this.okHttpClient = okHttpClient;
        this.scope = scope;
        this.grantType = grantType;
        this.username = username;
        this.password = password;
        this.parameters = parameters;
        this.headers = headers;
    }

    public static OAuth2ClientBuilder builder() {
        return new OAuth2ClientBuilder();
    }

    String getClientId() {
        return this.clientId;
    }

    String getClientSecret() {
        return this.clientSecret;
    }

    String getUrl() {
        return this.url;
    }

    String getScope() {
        return this.scope;
    }

    String getGrantType() {
        return this.grantType;
    }

    String getUsername() {
        return this.username;
    }

    String getPassword() {
        return this.password;
    }

    public OAuthResponse refreshAccessToken(String refreshToken) throws IOException {
        // Default used only when no grant type was set, and only for this call.
        String grantType = this.grantType;
        if(grantType == null){
            grantType = "refresh_token";
        }

        // The default goes only in the local variable, so this.grantType stays null and
        // getFieldsAsMap() still reports null for grant_type.
        return Access.refreshAccessToken(refreshToken, grantType, this);
    }

    /**
     * Starts a new thread on each call and runs the callback on it. The catch also covers
     * callback.onResponse, so an exception thrown there leads to a second call carrying a wrapped
     * error.
     */
    public void refreshAccessToken(String refreshToken, OAuthResponseCallback callback){
            new Thread(() -> {
                try {
                    OAuthResponse response = refreshAccessToken(refreshToken);
                    callback.onResponse(response);
                }catch (Exception e){
                    callback.onResponse(new OAuthResponse(e));
                }
            }).start();
    }

    public OAuthResponse requestAccessToken() throws IOException {
        // Same per-call default as in refreshAccessToken, here "password", again without changing
        // the field.
        String grantType = this.grantType;
        if(grantType == null){
            grantType = "password";
        }

        return Access.getToken(this, grantType);
    }

    /**
     * Asynchronous form of requestAccessToken(); the callback runs on the new thread, and failures
     * arrive as an OAuthResponse built from the exception.
     */
    public void requestAccessToken(OAuthResponseCallback callback){
        new Thread(() -> {
            try {
                OAuthResponse response = requestAccessToken();
                callback.onResponse(response);
            }catch (Exception e){
                callback.onResponse(new OAuthResponse(e));
            }
        }).start();
    }

    /**
     * With no client configured, each call makes a new OkHttpClient, so each request then has its
     * own connection pool.
     */
    OkHttpClient getOkHttpClient() {
        return okHttpClient == null ? new OkHttpClient() : okHttpClient;
    }

    /**
     * The empty map given for null is new on each call, so writes to it are lost.
     */
    Map<String, String> getParameters() {
        return parameters == null ? new HashMap<>() : parameters;
    }

    Map<String, String> getHeaders() {
        return headers == null ? new HashMap<>() : headers;
    }

    /**
     * Keys are put even when values are null; with no grant type, scope or username configured,
     * those entries map to null.
     */
    Map<String, String> getFieldsAsMap() {
        Map<String, String> fields = new HashMap<>();
        fields.put("client_id", this.getClientId());
        fields.put("client_secret", this.getClientSecret());
        fields.put("grant_type", this.getGrantType());
        fields.put("scope", this.getScope());
        fields.put("username", this.getUsername());
        fields.put("password", this.getPassword());
        return fields;
    }

    /**
     * Each setter returns this, and build() passes the current values, so one builder can produce
     * several clients that share the same map objects.
     */
    public static class OAuth2ClientBuilder {
        private String clientId;
        private String clientSecret;
        private String url;
        private OkHttpClient okHttpClient;
        private String scope;
        private String grantType;
        private String username;
        private String password;
        private Map<String, String> parameters;
        private Map<String, String> headers;

        /**
         * Package-private; callers obtain a builder through OAuth2Client.builder().
         */
        OAuth2ClientBuilder() {
        }

        public OAuth2Client build() {
            return new OAuth2Client(this.clientId, this.clientSecret, this.url, this.okHttpClient, this.scope, this.grantType, this.username, this.password, this.parameters, this.headers);
        }

        public OAuth2ClientBuilder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public OAuth2ClientBuilder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public OAuth2ClientBuilder grantType(String grantType) {
            this.grantType = grantType;
            return this;
        }

        public OAuth2ClientBuilder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public OAuth2ClientBuilder okHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public OAuth2ClientBuilder parameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public OAuth2ClientBuilder password(String password) {
            this.password = password;
            return this;
        }

        public OAuth2ClientBuilder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public String toString() {
            return "OAuth2Client.OAuth2ClientBuilder(clientId=" + this.clientId + ", clientSecret=" + this.clientSecret + ", url=" + this.url + ", okHttpClient=" + this.okHttpClient + ", scope=" + this.scope + ", grantType=" + this.grantType + ", username=" + this.username + ", password=" + this.password + ", parameters=" + this.parameters + ", headers=" + this.headers + ")";
        }

        public OAuth2ClientBuilder url(String url) {
            this.url = url;
            return this;
        }

        public OAuth2ClientBuilder username(String username) {
            this.username = username;
            return this;
        }
    }
}
