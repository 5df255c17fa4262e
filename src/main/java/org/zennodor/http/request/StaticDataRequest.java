package org.zennodor.http.request;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

/**
 * Loads the reference tables, configs and driver data. It is sent before sign-in too, so it
 * carries the public socket proxy's headers (key, language, version, device id, last change time).
 */
public class StaticDataRequest extends SocketProxyRequest {

    public StaticDataRequest(Context context) {
        super(context, new JsonObject(), true);
    }

    @Override
    protected String getEndpoint() {
        return MainConstants.STATIC_DATA;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }
}
