/*
 * A GET to the userinfo endpoint on the configured host, with no body and no extra headers, as set
 * by the defaults of Request.
 */
package org.zennodor.http.request;

import android.content.Context;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

/**
 * Loads the signed-in driver's info and cars.
 */
public class UserinfoRequest extends Request {

    public UserinfoRequest(Context context) {
        super(context);
    }

    @Override
    protected String getEndpoint() {
        return MainConstants.USERINFO;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }
}
