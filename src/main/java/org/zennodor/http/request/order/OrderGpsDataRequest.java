/*
 * Describes a GET call for an order's GPS data, addressed purely by path segments with no query
 * string.
 */
package org.zennodor.http.request.order;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;
import org.zennodor.http.request.Request;

public class OrderGpsDataRequest extends Request {
    private String orderId;

    public OrderGpsDataRequest(Context context, String orderId) {
        super(context);

        this.orderId = orderId;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }

    @Override
    protected String getEndpoint() {
        // appendPath percent-encodes the order id, so an id containing "/" cannot add extra path
        // levels.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath(orderId)
                .appendPath(MainConstants.ORDER_GPS_DATA)
                .build()
                .toString();
    }
}
