/*
 * Describes a PUT call that accepts an order, with the order id and its current status in the path
 * and the arrival time and car type id in the query.
 */
package org.zennodor.http.request.order;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.request.Request;

public class OrderAcceptRequest extends Request {
    /**
     * Every value is pulled from this holder when getEndpoint runs, so the holder, its status and
     * its car type must be non-null by then.
     */
    private OrderHolder order;

    public OrderAcceptRequest(Context context, OrderHolder order) {
        super(context);

        this.order = order;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }

    @Override
    protected String getEndpoint() {
        // The status segment holds the status value at build time; for example, order "a1" with
        // status 2 gives ORDER/a1/ORDER_ACCEPT/2 followed by the two query parameters.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath(order.getId())
                .appendPath(MainConstants.ORDER_ACCEPT)
                .appendPath(String.valueOf(order.getStatus().get()))
                .appendQueryParameter("timeToArrive", String.valueOf(order.getTimeToArrive()))
                .appendQueryParameter("carTypeId", String.valueOf(order.getCarType().getId()))
                .build()
                .toString();
    }
}
