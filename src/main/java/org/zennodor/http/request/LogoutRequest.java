/*
 * POSTs to the logout endpoint with the defaults of Request: no body, since getJson returns null,
 * and no extra headers.
 */
package org.zennodor.http.request;

import android.content.Context;

import org.zennodor.constants.MainConstants;

/**
 * Ends the session on the server.
 */
public class LogoutRequest extends Request {

    public LogoutRequest(Context context) {
        super(context);
    }

    @Override
    protected String getEndpoint() {
        return MainConstants.LOGOUT;
    }
}
