/*
 * Reads the envelope with "data" as a plain JSON object, the same parse as BasicAnswer; the
 * caller's OnSuccess is reached only for status 0, and no OnError or OnComplete is set.
 */
package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.zennodor.http.holder.BasicAnswerHolder;

/**
 * Answer to a new-password request; a refused request shows its status message.
 */
public class GetPasswordAnswer extends SocketProxyAnswer<JsonObject> {

    public GetPasswordAnswer(Context context, OnSuccess<BasicAnswerHolder<JsonObject>> onSuccess) {
        super(context, onSuccess);
    }

    @Override
    public BasicAnswerHolder<JsonObject> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<JsonObject>>() {}.getType());
    }
}
