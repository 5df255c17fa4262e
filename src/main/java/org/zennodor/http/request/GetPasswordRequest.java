package org.zennodor.http.request;

import android.content.Context;

import com.google.gson.JsonObject;

import okhttp3.Headers;

import org.zennodor.BuildConfigHelper;
import org.zennodor.constants.MainConstants;

/**
 * Asks the server to send a new password to the driver's phone. The driver is not signed in, so
 * the request carries the public API key.
 */
public class GetPasswordRequest extends Request {
    private String username;
    private String phone;

    public GetPasswordRequest(Context context, String username, String phone) {
        super(context);

        this.username = username;
        this.phone = phone;
    }

    @Override
    protected String getEndpoint() {
        return MainConstants.GET_PASSWORD;
    }

    @Override
    public Headers getHeaders() {
        return Headers.of("key", BuildConfigHelper.getInstance().getApiKey());
    }

    @Override
    protected JsonObject getJson() {
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("phone", phone);
        return json;
    }
}
