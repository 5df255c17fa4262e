package com.prilevel.androidtools.oauth2;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * An OAuth2 token response. created_at is not sent by the server: it is set when the JSON is first
 * parsed, kept by toJson, and expires_in counts from it.
 */
public class Token {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private Long expiresIn;

    private String scope;

    @SerializedName("created_at")
    private long createdAt;

    public static Token fromJson(String json) {
        Token token = new Gson().fromJson(json, Token.class);
        if (token.createdAt == 0) {
            token.createdAt = System.currentTimeMillis();
        }
        return token;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * In seconds, or null when the server gave none.
     */
    public Long getExpiresIn() {
        return expiresIn;
    }

    /**
     * A token without expires_in never expires.
     */
    public boolean isExpired() {
        return expiresIn != null && System.currentTimeMillis() >= createdAt + expiresIn * 1000;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getScope() {
        return scope;
    }
}
