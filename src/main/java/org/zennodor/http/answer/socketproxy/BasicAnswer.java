/*
 * Parses the {"status", "data"} envelope with "data" kept as a raw JSON object; SocketProxyAnswer
 * then passes it to the caller's OnSuccess only when the status is 0.
 */
package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.zennodor.http.holder.BasicAnswerHolder;

/**
 * An envelope answer whose data is read as a plain JSON object.
 */
public class BasicAnswer extends SocketProxyAnswer<JsonObject> {

    public BasicAnswer(Context context, OnSuccess<BasicAnswerHolder<JsonObject>> onSuccess) {
        super(context, onSuccess);
    }

    @Override
    public BasicAnswerHolder<JsonObject> parser(String data) {
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson knows
        // "data" is a JsonObject.
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<JsonObject>>() {}.getType());
    }
}
