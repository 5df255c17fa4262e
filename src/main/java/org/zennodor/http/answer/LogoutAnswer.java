package org.zennodor.http.answer;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prilevel.androidtools.network.OAuthHelper;
import com.prilevel.androidtools.tools.JsonFunctions;

/**
 * The server's answer to a logout is an empty object; the token is dropped.
 */
public class LogoutAnswer extends Answer<JsonObject> {

    public LogoutAnswer(Context context) {
        super(context);
    }

    @Override
    public JsonObject parser(String data) {
        return JsonFunctions.getJsonObject(data);
    }

    @Override
    public void onSuccess(JsonObject answer) {
        OAuthHelper.getInstance().removeToken(context);
    }
}
