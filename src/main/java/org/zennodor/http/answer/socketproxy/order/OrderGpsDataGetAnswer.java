/*
 * Parses the server reply carrying an order's GPS data into a BasicAnswerHolder wrapping a
 * ContentHolder of OrderGpsData, and leaves callback handling to the base class.
 */
package org.zennodor.http.answer.socketproxy.order;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.SocketProxyAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;
import org.zennodor.http.holder.OrderGpsData;

public class OrderGpsDataGetAnswer extends SocketProxyAnswer<ContentHolder<OrderGpsData>> {

    public OrderGpsDataGetAnswer(Context context, Answer.OnSuccess<BasicAnswerHolder<ContentHolder<OrderGpsData>>> onSuccess, Answer.OnComplete complete) {
        super(context, onSuccess, complete);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<OrderGpsData>> parser(String s) {
        // Uses the orders-history adapter rather than the default one used by the order answers.
        return jsonBuilders.getOrdersHistoryAdapter().fromJson(s, new TypeToken<BasicAnswerHolder<ContentHolder<OrderGpsData>>>() {
        }.getType());
    }
}
