/*
 * Applies an order cancellation to the held order, then runs the shared envelope handling. Only
 * OnComplete is passed on, with OnSuccess and OnError left unset, so the caller learns the outcome
 * from the status alone.
 */
package org.zennodor.http.answer.socketproxy.order;

import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.SocketProxyAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.OrderData;

public class OrderCancelAnswer extends SocketProxyAnswer<OrderData> {
    private final SocketClientInterfaces<String> interfaces;

    public OrderCancelAnswer(Context context, Answer.OnComplete complete, SocketClientInterfaces<String> interfaces) {
        super(context, null, complete);
        this.interfaces = interfaces;
    }

    @Override
    public BasicAnswerHolder<OrderData> parser(String s) {
        return jsonBuilders.getAdapter().fromJson(s, new TypeToken<BasicAnswerHolder<OrderData>>() {
        }.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<OrderData> orderDataBasicAnswerHolder) {
        // The canceled status is set on the held order, and the order screens are told to check
        // it.
        if (orderDataBasicAnswerHolder.isSuccess()) {
            OrderData orderData = orderDataBasicAnswerHolder.getData();
            // The order is looked up by id among the driver's held orders; an order that is not
            // held is skipped, with no notification.
            OrderHolder holder = getDriver().getOrders().get(orderData.getOrderId());
            if (holder != null) {
                holder.getStatus().set(orderData.getOrderStatus());
                // The listener is used here without a null check, so callers must pass one
                // whenever the order may be held.
                interfaces.notifyOnAnswered("OrdersListProtocol", new Intent());
            }
        }
        // Runs after the status change, so OnComplete already sees the order's new status.
        super.onSuccess(orderDataBasicAnswerHolder);
    }
}
