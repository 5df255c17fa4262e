/*
 * Removes a hidden order from the driver's held orders when the server accepts, then runs the
 * shared envelope handling. OnSuccess and OnError stay unset, so a caller learns the outcome only
 * from the OnComplete status.
 */
package org.zennodor.http.answer.socketproxy.order;

import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.SocketProxyAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.OrderData;

public class OrderHideAnswer extends SocketProxyAnswer<OrderData> {
    private final SocketClientInterfaces<String> interfaces;

    public OrderHideAnswer(Context context, Answer.OnComplete complete, SocketClientInterfaces<String> interfaces) {
        super(context, null, complete);
        this.interfaces = interfaces;
    }

    /**
     * For hiding with no screen to update: there is no listener and no OnComplete, so only the
     * removal happens.
     */
    public OrderHideAnswer(Context context) {
        this(context, null, null);
    }

    @Override
    public BasicAnswerHolder<OrderData> parser(String s) {
        return jsonBuilders.getAdapter().fromJson(s, new TypeToken<BasicAnswerHolder<OrderData>>() {
        }.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<OrderData> orderDataBasicAnswerHolder) {
        // A hidden order leaves the driver's list; the order screens, if a listener was given,
        // then close it.
        if (orderDataBasicAnswerHolder.isSuccess()) {
            // The removal comes before super.onSuccess, so OnComplete runs with the order already
            // gone from the list.
            getDriver().getOrders().remove(orderDataBasicAnswerHolder.getData().getOrderId());
            if (interfaces != null)
                interfaces.notifyOnAnswered("OrdersListProtocol", new Intent());
        }
        super.onSuccess(orderDataBasicAnswerHolder);
    }
}
