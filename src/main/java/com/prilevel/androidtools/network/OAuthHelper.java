package com.prilevel.androidtools.network;

import android.content.Context;

import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.oauth2.OAuth2Client;
import com.prilevel.androidtools.oauth2.OAuthResponse;
import com.prilevel.androidtools.oauth2.OAuthResponseCallback;
import com.prilevel.androidtools.oauth2.Token;

import okhttp3.OkHttpClient;

/**
 * Runs the OAuth2 password and refresh grants through OAuth2Client and keeps the token in
 * PreferencesController. Callbacks run on OAuth2Client's worker thread. A response is stored only
 * through saveToken.
 */
public class OAuthHelper {

    private static OAuthHelper instance;

    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static OAuthHelper getInstance() {
        return instance;
    }

    public static void setInstance(OAuthHelper instance) {
        OAuthHelper.instance = instance;
    }

    public void requestAccessToken(String url, String clientId, String clientSecret, String username, String password, OAuthResponseCallback callback) {
        OAuth2Client.builder()
                .url(url)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .username(username)
                .password(password)
                .okHttpClient(okHttpClient)
                .build()
                .requestAccessToken(callback);
    }

    /**
     * Uses the stored refresh token. Without one the request goes out without it and the server's
     * error arrives in the callback.
     */
    public void refreshAccessToken(Context context, String url, String clientId, String clientSecret, OAuthResponseCallback callback) {
        Token token = getToken(context);
        OAuth2Client.builder()
                .url(url)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .okHttpClient(okHttpClient)
                .build()
                .refreshAccessToken(token != null ? token.getRefreshToken() : null, callback);
    }

    public Token getToken(Context context) {
        return new PreferencesController(context).getToken();
    }

    /**
     * Stores the response's token; a failed response stores nothing.
     */
    public void saveToken(Context context, OAuthResponse response) {
        if (response.isSuccessful()) {
            new PreferencesController(context).setToken(response.getToken());
        }
    }

    public void removeToken(Context context) {
        new PreferencesController(context).removePreference(PreferencesController.OAUTH_TOKEN);
    }
}
