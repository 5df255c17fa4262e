/*
 * Fetches and refreshes OAuth tokens through an OAuthHelper, with URLs from Functions and the
 * client id and secret from BuildConfigHelper. Each request passes a callback that hands the
 * OAuthResponse to deliver. deliver posts to the main looper and chooses the OAuthAnswer method
 * from isSuccessful.
 */
package org.zennodor.android.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prilevel.androidtools.network.OAuthHelper;
import com.prilevel.androidtools.oauth2.OAuthResponse;

import org.zennodor.BuildConfigHelper;
import org.zennodor.Functions;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.oauth.OAuthAnswer;

/**
 * Requests and refreshes the driver's OAuth token. The answer is called on the main thread:
 * onSuccess for a good token response, onError with the OAuthException otherwise.
 */
public class OAuthController {
    /**
     * Set by setInstance; getInstance returns null until then.
     */
    private static OAuthController instance;
    private final OAuthHelper oAuthHelper;
    /**
     * Bound to the main looper, so answers run on the UI thread whatever thread the helper calls
     * back on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static OAuthController getInstance() {
        return instance;
    }

    public static void setInstance(OAuthController instance) {
        OAuthController.instance = instance;
    }

    public OAuthController(Context context, OAuthHelper oAuthHelper) {
        this.oAuthHelper = oAuthHelper;
    }

    public void requestAccessToken(Context context, String username, String password, OAuthAnswer answer) {
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        oAuthHelper.requestAccessToken(Functions.getInstance().getUrl(MainConstants.GET_ACCESS_TOKEN),
                config.getOauthClientId(), config.getOauthClientSecret(), username, password,
                response -> deliver(response, answer));
    }

    public void refreshAccessToken(Context context, OAuthAnswer answer) {
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        // Unlike requestAccessToken, the refresh passes the context to the helper and sends no
        // user credentials.
        oAuthHelper.refreshAccessToken(context, Functions.getInstance().getUrl(MainConstants.REFRESH_ACCESS_TOKEN),
                config.getOauthClientId(), config.getOauthClientSecret(),
                response -> deliver(response, answer));
    }

    private void deliver(OAuthResponse response, OAuthAnswer answer) {
        handler.post(() -> {
            if (response.isSuccessful())
                answer.onSuccess(response);
            else
                answer.onError(response.getOAuthException());
        });
    }
}
