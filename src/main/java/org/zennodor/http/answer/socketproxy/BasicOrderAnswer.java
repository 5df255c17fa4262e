package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;

/**
 * Answer to the order payment checks (confirmation code, coupon). OnError runs when the server
 * rejects them.
 */
public class BasicOrderAnswer extends SocketProxyAnswer<ContentHolder<BasicOrderAnswer.OrderContent>> {

    public BasicOrderAnswer(Context context, OnSuccess<BasicAnswerHolder<ContentHolder<OrderContent>>> onSuccess,
                            OnError onError) {
        super(context, onSuccess, null, onError);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<OrderContent>> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<ContentHolder<OrderContent>>>() {}.getType());
    }

    public static class OrderContent {
        private boolean isRequireConfirm;

        /**
         * True when the client must confirm the code it was sent.
         */
        public boolean isRequireConfirm() {
            return isRequireConfirm;
        }
    }
}
