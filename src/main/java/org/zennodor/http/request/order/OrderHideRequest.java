/*
 * Describes a PUT call that hides one order, identified by the id given at construction.
 */
package org.zennodor.http.request.order;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;
import org.zennodor.http.request.Request;

public class OrderHideRequest extends Request {
    private String orderId;

    public OrderHideRequest(Context context, String orderId) {
        super(context);

        this.orderId = orderId;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }

    @Override
    protected String getEndpoint() {
        // Has the same path shape as the GPS data call, ORDER / orderId / ORDER_HIDE, but uses
        // PUT; no query parameters are added.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath(orderId)
                .appendPath(MainConstants.ORDER_HIDE)
                .build()
                .toString();
    }
}
