package org.zennodor.http.oauth;

import android.content.Context;

import com.prilevel.androidtools.network.OAuthHelper;
import com.prilevel.androidtools.oauth2.OAuthException;
import com.prilevel.androidtools.oauth2.OAuthResponse;

import org.zennodor.ErrorMessages;
import org.zennodor.R;
import org.zennodor.StatusCodes;

/**
 * Receives the outcome of a token request or refresh. onSuccess stores the token.
 */
public class OAuthAnswer {
    private final Context context;

    public OAuthAnswer(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void onSuccess(OAuthResponse response) {
        OAuthHelper.getInstance().saveToken(context, response);
    }

    /**
     * A refused grant (HTTP 400/401) means a wrong username or password; anything else could not
     * reach the server.
     */
    public void onError(Throwable error) {
        if (error instanceof OAuthException && ((OAuthException) error).getCode() >= 400 && ((OAuthException) error).getCode() < 500)
            ErrorMessages.showErrorMessage(context, context.getString(R.string.error_bad_username_password));
        else
            ErrorMessages.showErrorMessage(context, StatusCodes.SERVER);
    }
}
