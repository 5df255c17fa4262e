/*
 * Describes a PUT call that registers a push token by sending it as the "token" query parameter.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class UpdateFcmTokenRequest extends Request {
    private String token;

    public UpdateFcmTokenRequest(Context context, String token) {
        super(context);

        this.token = token;
    }

    @Override
    protected String getEndpoint() {
        // appendQueryParameter percent-encodes the token, so a ":" in it arrives as "%3A".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.UPDATE_FCM_TOKEN)
                .appendQueryParameter("token", token)
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }
}
