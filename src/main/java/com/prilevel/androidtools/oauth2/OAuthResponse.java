/*
 * Wraps the result of an OAuth token call. The main constructor reads the OkHttp body once, parses
 * a JSON body into a Token on success or into an OAuthException on failure, and records whether
 * parsing worked. The other constructor wraps an exception and has no response. Token accessors
 * return null when no token was parsed.
 */
package com.prilevel.androidtools.oauth2;

import java.io.IOException;

import okhttp3.Response;

public class OAuthResponse {
    private boolean isJsonParsed;
    private Response response;
    private String responseBody;
    private OAuthException exception;
    private Token token;
    private Long expiresAt;

    public Token getToken() {
        return token;
    }

    public boolean isJsonParsed() {
        return isJsonParsed;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    /**
     * The body is read only when Utils.isJsonResponse accepts it; otherwise body, token and
     * exception all stay null and isSuccessful() is false.
     */
    protected OAuthResponse(Response response) throws IOException {
        this.response = response;

        if (response != null && response.body() != null && Utils.isJsonResponse(response.body())) {
            this.responseBody = response.body().string();

            if (!response.isSuccessful()) {
                // A JSON error body becomes the exception; if parsing fails, the parse error is
                // wrapped instead and isJsonParsed records that, with the HTTP code kept in both
                // cases.
                try {
                    this.exception = OAuthException.fromJson(this.responseBody);
                    this.exception.setCode(response.code());
                    this.isJsonParsed = true;
                } catch (Exception e) {
                    this.exception = new OAuthException(e);
                    this.exception.setCode(response.code());
                    this.isJsonParsed = false;
                }

            } else {
                this.token = Token.fromJson(this.responseBody);
                this.isJsonParsed = true;

                if (this.token.getExpiresIn() != null) {
                    // expires_in is in seconds and is turned into an absolute time in ms: 3600
                    // gives now + 3,600,000.
                    this.expiresAt = this.token.getExpiresIn() * 1000 + System.currentTimeMillis();
                }
            }
        }
    }

    public OAuthResponse(Exception e) {
        this.response = null;
        this.exception = new OAuthException(e);
    }


    public boolean isSuccessful() {
        return response != null && response.isSuccessful() && this.isJsonParsed;
    }

    public Integer getCode() {
        return response != null ? response.code() : null;
    }

    public Long getExpiresIn() {
        return token != null ? token.getExpiresIn() : null;
    }

    /**
     * A missing token counts as expired, so failed and exception-only responses also report true.
     */
    public boolean isExpired() {
        return token == null || token.isExpired();
    }

    public String getTokenType() {
        return token != null ? token.getTokenType() : null;
    }

    public String getRefreshToken() {
        return token != null ? token.getRefreshToken() : null;
    }

    public String getAccessToken() {
        return token != null ? token.getAccessToken() : null;
    }

    public String getScope() {
        return token != null ? token.getScope() : null;
    }

    public String getBody() {
        return responseBody;
    }

    public OAuthException getOAuthException() {
        return this.exception;
    }

    public Response getHttpResponse(){
        return this.response;
    }
}
