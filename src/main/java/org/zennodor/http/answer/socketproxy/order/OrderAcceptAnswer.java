/*
 * Handles the server reply to accepting an order. The JSON is parsed into a BasicAnswerHolder of
 * OrderData, and the driver's penalty is updated from it. A non-zero status builds an Intent with
 * a penalty message, sends it to any socket listeners and shows an error. A zero status clears the
 * reserved order id, but only if the order is already in the driver's order map. The status is
 * then set to NO_ERROR before the holder goes to the base class.
 */
package org.zennodor.http.answer.socketproxy.order;

import android.content.Context;
import android.content.Intent;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.gson.reflect.TypeToken;

import org.zennodor.ErrorMessages;
import org.zennodor.StatusCodes;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.helper.ProtocolHelper;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.SocketProxyAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.OrderData;

public class OrderAcceptAnswer extends SocketProxyAnswer<OrderData> {
    /**
     * May be null, since the short constructor passes null; reloadAdapter checks it before use.
     */
    private final SocketClientInterfaces<String> interfaces;

    public OrderAcceptAnswer(Context context, Answer.OnComplete complete, SocketClientInterfaces<String> interfaces) {
        // No success callback is passed to the base class, only the completion callback.
        super(context, null, complete);
        this.interfaces = interfaces;
    }

    public OrderAcceptAnswer(Context context) {
        this(context, null, null);
    }

    @Override
    public BasicAnswerHolder<OrderData> parser(String s) {
        return jsonBuilders.getAdapter().fromJson(s, new TypeToken<BasicAnswerHolder<OrderData>>() {
        }.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<OrderData> orderDataBasicAnswerHolder) {
        // The penalty is read before the status is checked, so getData() must be non-null even on
        // error replies.
        getDriver().setPenalty(orderDataBasicAnswerHolder.getData().getPenalty());
        reloadAdapter(orderDataBasicAnswerHolder.getStatus(), orderDataBasicAnswerHolder.getData()); //prelua la ce s-a intamplat..
        // This runs after reloadAdapter has read the real status; swapping the two steps would
        // skip the error branch every time.
        orderDataBasicAnswerHolder.setStatus(StatusCodes.NO_ERROR); //returnam status "0"(accepted)
        super.onSuccess(orderDataBasicAnswerHolder);
    }

    private void reloadAdapter(int status, OrderData orderData) {
        Intent intent = new Intent();
        if (status != StatusCodes.NO_ERROR) {
            intent.putExtra("msgError", new ProtocolHelper(getContext(), getDriver()).getPenaltyMessage(status));
            if (interfaces != null)
                interfaces.notifyOnAnswered("OrdersListProtocol", intent);
            ErrorMessages.showErrorMessage(context, status);
        } else {
            // The reservation is cleared only for an order already held in the driver's map.
            if (getDriver().getOrders().get(orderData.getOrderId()) != null)
                StaticVariables.setOrderIdReserved(null);
        }
    }
}
