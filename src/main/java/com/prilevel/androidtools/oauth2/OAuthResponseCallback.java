/*
 * Callback that receives an OAuth token request's OAuthResponse, whether it succeeded or failed.
 */
package com.prilevel.androidtools.oauth2;

public interface OAuthResponseCallback {
    void onResponse(OAuthResponse response);
}
