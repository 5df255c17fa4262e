/*
 * Parses one page of past orders from the envelope's {"content": [...]} data and hands it, through
 * SocketProxyAnswer, to the caller's OnSuccess when the status is 0; OnComplete gets the status
 * either way.
 */
package org.zennodor.http.answer.socketproxy.order;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.SocketProxyAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;

/**
 * One page of past orders, read with the orders-history adapter like OrderGpsDataGetAnswer.
 */
public class OrdersHistoryAnswer extends SocketProxyAnswer<ContentHolder<List<OrderHolder>>> {

    public OrdersHistoryAnswer(Context context, Answer.OnSuccess<BasicAnswerHolder<ContentHolder<List<OrderHolder>>>> onSuccess, Answer.OnComplete complete) {
        super(context, onSuccess, complete);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<List<OrderHolder>>> parser(String s) {
        // The TypeToken subclass keeps the nested generic type, so Gson builds a List of
        // OrderHolder inside the content.
        return jsonBuilders.getOrdersHistoryAdapter().fromJson(s, new TypeToken<BasicAnswerHolder<ContentHolder<List<OrderHolder>>>>() {
        }.getType());
    }
}
