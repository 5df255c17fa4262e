/*
 * Reads the envelope of an order delay answer with "data" as a plain JSON object and leaves the
 * order untouched; the caller's OnSuccess runs for status 0, and its OnComplete gets the status in
 * every case.
 */
package org.zennodor.http.answer.socketproxy.order;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.SocketProxyAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;

/**
 * Answer to an order delay; the new arrival time is already set on the order.
 */
public class OrderDelayedAnswer extends SocketProxyAnswer<JsonObject> {

    public OrderDelayedAnswer(Context context, Answer.OnSuccess<BasicAnswerHolder<JsonObject>> onSuccess, Answer.OnComplete complete) {
        super(context, onSuccess, complete);
    }

    @Override
    public BasicAnswerHolder<JsonObject> parser(String s) {
        return jsonBuilders.getAdapter().fromJson(s, new TypeToken<BasicAnswerHolder<JsonObject>>() {
        }.getType());
    }
}
