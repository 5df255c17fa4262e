/*
 * Describes a PUT call that reports a new arrival time for an order, identified by id rather than
 * by holder.
 */
package org.zennodor.http.request.order;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;
import org.zennodor.http.request.Request;

public class OrderDelayRequest extends Request {
    private String orderId;
    /**
     * Sent unchanged through String.valueOf; no unit or range is enforced here.
     */
    private int timeToArrive;

    public OrderDelayRequest(Context context, String orderId, int timeToArrive) {
        super(context);

        this.orderId = orderId;
        this.timeToArrive = timeToArrive;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }

    @Override
    protected String getEndpoint() {
        // For order "a1" and timeToArrive 10, the URL is ORDER/a1/ORDER_DELAY followed by
        // "?timeToArrive=10".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath(orderId)
                .appendPath(MainConstants.ORDER_DELAY)
                .appendQueryParameter("timeToArrive", String.valueOf(timeToArrive))
                .build()
                .toString();
    }
}
