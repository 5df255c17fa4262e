/*
 * Applies an order status change reported by the server. On a successful reply, changeStatus looks
 * the order up in the driver's map and writes the new status. For a client-released order it also
 * copies the final price, price left, distance and still time, and drops the order once payment is
 * confirmed. It then reruns the price calculator check. Listeners hear of it only when
 * changeStatus returns true.
 */
package org.zennodor.http.answer.socketproxy.order;

import android.content.Context;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.gson.reflect.TypeToken;

import org.zennodor.android.helper.ProtocolHelper;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.SocketProxyAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.OrderData;
import org.zennodor.protocol.ConstantsProtocol;

public class OrderChangeStatusAnswer extends SocketProxyAnswer<OrderData> {
    /**
     * Never null-checked, so it must be non-null whenever a status change is applied.
     */
    private final SocketClientInterfaces<String> interfaces;

    public OrderChangeStatusAnswer(Context context, Answer.OnSuccess<BasicAnswerHolder<OrderData>> onSuccess, Answer.OnComplete complete, SocketClientInterfaces<String> interfaces) {
        super(context, onSuccess, complete);
        this.interfaces = interfaces;
    }

    @Override
    public BasicAnswerHolder<OrderData> parser(String s) {
        return jsonBuilders.getAdapter().fromJson(s, new TypeToken<BasicAnswerHolder<OrderData>>() {
        }.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<OrderData> orderDataBasicAnswerHolder) {
        if (orderDataBasicAnswerHolder.isSuccess())
            if (changeStatus(orderDataBasicAnswerHolder.getData()))
                interfaces.notifyOnAnswered("OrdersListProtocol", orderDataBasicAnswerHolder.getStatus(), null);
        super.onSuccess(orderDataBasicAnswerHolder);
    }

    private boolean changeStatus(OrderData orderData) {
        OrderHolder holder = getDriver().getOrders().get(orderData.getOrderId());
        if (holder!=null) {
            // An unchanged status returns false, so repeated updates bring no listener
            // notification.
            if (holder.getStatus().get() == orderData.getOrderStatus()) {
                return false;
            }

            holder.getStatus().set(orderData.getOrderStatus());

            // This branch keys on the new-status field, while the status written above comes from
            // the order-status field.
            if (orderData.getOrderNewStatus() == ConstantsProtocol.ORDER_STATUS.CLIENT_RELEASED.getValue()) {
                holder.setPrice(getValue(orderData.getOrderPrice(), holder.getPrice()));
                // Falls back to 0, not to the held value, so a missing price left clears it.
                holder.setPriceLeft(getValue(orderData.getOrderPriceLeft(), 0));
                holder.setDrivingDistance(getValue(orderData.getOrderDistance(), holder.getDrivingDistance()));
                holder.setDrivingStillTime(getValue(orderData.getOrderStillTime(), holder.getDrivingStillTime()));
                holder.setPayConfirmed(orderData.isPayConfirmed());
                // The order leaves the map, but the same holder still goes through
                // checkPriceCalculator below.
                if (holder.isPayConfirmed())
                    getDriver().getOrders().remove(orderData.getOrderId());
            }

            new ProtocolHelper(getContext(), getDriver()).checkPriceCalculator(holder, false);
            return true;
        }
        return false;
    }

    /**
     * Keeps the server value only if positive. For example (30, 12.5) gives 30, while (0, 12.5) or
     * (-1, 12.5) gives 12.5.
     */
    private double getValue(double valFromServer, double valFromHolder) {
        return valFromServer > 0 ? valFromServer : valFromHolder;
    }
}
