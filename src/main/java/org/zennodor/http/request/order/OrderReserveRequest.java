/*
 * Describes a PUT call that sends a reserve flag for an order, with the order's id and status in
 * the path and its car type id and the flag in the query.
 */
package org.zennodor.http.request.order;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.request.Request;

public class OrderReserveRequest extends Request {
    private OrderHolder order;
    /**
     * Sent as "reserve=true" or "reserve=false".
     */
    private boolean isReserve;

    public OrderReserveRequest(Context context, OrderHolder order, boolean isReserve) {
        super(context);

        this.order = order;
        this.isReserve = isReserve;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }

    @Override
    protected String getEndpoint() {
        // Mirrors the accept call's path with ORDER_RESERVE in place of ORDER_ACCEPT, and likewise
        // reads id, status and car type from the holder when the URL is built, so those must be
        // non-null at that point.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath(order.getId())
                .appendPath(MainConstants.ORDER_RESERVE)
                .appendPath(String.valueOf(order.getStatus().get()))
                .appendQueryParameter("carTypeId", String.valueOf(order.getCarType().getId()))
                .appendQueryParameter("reserve", String.valueOf(isReserve))
                .build()
                .toString();
    }
}
