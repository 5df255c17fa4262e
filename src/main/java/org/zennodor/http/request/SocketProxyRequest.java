/*
 * Wraps a JSON payload for the socket proxy, with one flag choosing between the public and private
 * endpoint and header set. getHeaders builds the header map from the shared driver and build
 * configuration on each call. getEndpoint returns a constant with no query, and getJson returns
 * the payload given at construction. The HTTP method is whatever Request supplies, since it is not
 * overridden here.
 */
package org.zennodor.http.request;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.zennodor.BuildConfigHelper;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.constants.MainConstants;

public class SocketProxyRequest extends Request {
    private JsonObject jsonObject;
    private boolean isPublic;

    public SocketProxyRequest(Context context, JsonObject jsonObject, boolean isPublic) {
        super(context);

        this.jsonObject = jsonObject;
        this.isPublic = isPublic;
    }

    /**
     * Defaults to the non-public endpoint and omits the "key" header.
     */
    public SocketProxyRequest(Context context, JsonObject jsonObject) {
        this(context, jsonObject, false);
    }

    @Override
    public Headers getHeaders() {
        Map<String, String> headers = new HashMap<>();

        // Its language and device id are read without a check, so a driver must be available here.
        DriverHolder driver = StaticVariables.getDriver();
        BuildConfigHelper buildConfigHelper = BuildConfigHelper.getInstance();

        // Only public requests carry the API key.
        if (isPublic) {
            headers.put("key", buildConfigHelper.getApiKey());
        }

        headers.put("language", driver.getLanguage());
        headers.put("version", String.valueOf(buildConfigHelper.getVersionCode()));
        headers.put("device-id", driver.getDeviceId());
        headers.put("last-changed-data-time", String.valueOf(StaticVariables.getLastChangedDataTime()));

        // Headers.of rejects a null name or value, so a missing language or device id makes this
        // throw; HashMap iteration also leaves header order unfixed.
        return Headers.of(headers);
    }

    @Override
    protected String getEndpoint() {
        return isPublic ? MainConstants.PUBLIC_SOCKET_PROXY : MainConstants.SOCKET_PROXY;
    }

    @Override
    protected JsonObject getJson() {
        return jsonObject;
    }
}
