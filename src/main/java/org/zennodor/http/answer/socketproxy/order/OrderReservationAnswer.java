/*
 * Tracks order reservations from the server reply. On success, reserve adds the order id to the
 * driver's reserved set or removes it, following the reply's reserved flag, before the base class
 * runs the callbacks. Failed replies leave the reserved set unchanged.
 */
package org.zennodor.http.answer.socketproxy.order;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.zennodor.android.holder.order.OrdersHolder;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.SocketProxyAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.OrderData;

public class OrderReservationAnswer extends SocketProxyAnswer<OrderData> {

    public OrderReservationAnswer(Context context, Answer.OnSuccess<BasicAnswerHolder<OrderData>> onSuccess, Answer.OnComplete complete) {
        super(context, onSuccess, complete);
    }

    @Override
    public BasicAnswerHolder<OrderData> parser(String s) {
        return jsonBuilders.getAdapter().fromJson(s, new TypeToken<BasicAnswerHolder<OrderData>>() {
        }.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<OrderData> orderDataBasicAnswerHolder) {
        if (orderDataBasicAnswerHolder.isSuccess())
            reserve(orderDataBasicAnswerHolder.getData(), getDriver().getOrders());
        super.onSuccess(orderDataBasicAnswerHolder);
    }

    private void reserve(OrderData orderData, OrdersHolder orders) {
        // The flag sets the state directly, so a reply with false removes an id even if it was
        // never added.
        if (orderData.isReserved()) orders.addReserved(orderData.getOrderId());
        else orders.removeReserved(orderData.getOrderId());
    }
}
