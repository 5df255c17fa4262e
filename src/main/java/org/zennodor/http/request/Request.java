package org.zennodor.http.request;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prilevel.androidtools.interfaces.HttpRequest;

import okhttp3.Headers;

import org.zennodor.Functions;

/**
 * Base of the app's HTTP requests: the URL is the endpoint on the configured HTTPS host. By
 * default a request is a POST with the JSON body of getJson and no extra headers.
 */
public abstract class Request implements HttpRequest {
    private final Context context;

    public Request(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Path and query, without scheme and host.
     */
    protected abstract String getEndpoint();

    protected JsonObject getJson() {
        return null;
    }

    @Override
    public String getUrl() {
        return Functions.getInstance().getUrl(getEndpoint());
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.POST;
    }

    @Override
    public Headers getHeaders() {
        return null;
    }

    @Override
    public String getBody() {
        JsonObject json = getJson();
        return json != null ? json.toString() : null;
    }
}
