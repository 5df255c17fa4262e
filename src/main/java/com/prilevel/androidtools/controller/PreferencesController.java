package com.prilevel.androidtools.controller;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.prilevel.androidtools.oauth2.Token;

/**
 * Reads and writes the library's values in the default shared preferences. OAUTH_TOKEN holds
 * the OAuth token as JSON (Token.toJson).
 */
public class PreferencesController {
    public static final String OAUTH_TOKEN = "oauth_token";

    private final SharedPreferences preferences;

    public PreferencesController(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void removePreference(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * The stored token, or null when none is stored.
     */
    public Token getToken() {
        String json = preferences.getString(OAUTH_TOKEN, null);
        return json != null ? Token.fromJson(json) : null;
    }

    public void setToken(Token token) {
        preferences.edit().putString(OAUTH_TOKEN, token.toJson()).apply();
    }

    /**
     * The stored access token, or null when none is stored.
     */
    public String getOAuthToken() {
        Token token = getToken();
        return token != null ? token.getAccessToken() : null;
    }
}
