package org.zennodor.http.request.order;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.request.Request;

/**
 * Cancels an order with the reason set on it.
 */
public class OrderCancelRequest extends Request {
    private OrderHolder order;

    public OrderCancelRequest(Context context, OrderHolder order) {
        super(context);

        this.order = order;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }

    @Override
    protected String getEndpoint() {
        // The reason is read when the endpoint is built and must be set, e.g.
        // "/api/driver/order/{id}/cancel?reasonId=3".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath(order.getId())
                .appendPath(MainConstants.ORDER_CANCEL)
                .appendQueryParameter("reasonId", String.valueOf(order.getCancelReason().getId()))
                .build()
                .toString();
    }
}
