/*
 * Sends the order id and the coupon code as query parameters of a GET, so no body is sent.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

/**
 * Pays an order with a coupon code.
 */
public class CouponConfirmRequest extends Request {
    private String orderId;
    private String code;

    public CouponConfirmRequest(Context context, String orderId, String code) {
        super(context);

        this.orderId = orderId;
        this.code = code;
    }

    /**
     * Uri.Builder percent-encodes the parameter values, so a code with spaces or symbols still
     * forms a valid query.
     */
    @Override
    protected String getEndpoint() {
        // For example "/api/driver/coupon/confirm?orderId=abc&code=XYZ123".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.COUPON)
                .appendPath(MainConstants.CONFIRM)
                .appendQueryParameter("orderId", orderId)
                .appendQueryParameter("code", code)
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        // GET replaces the default POST; getJson stays null, so getBody returns null.
        return HttpRequest.METHOD.GET;
    }
}
