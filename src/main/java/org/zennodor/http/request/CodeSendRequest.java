/*
 * Describes a GET call that asks for a code for an order, sending the order id as a path segment
 * and the phone number as a query parameter.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class CodeSendRequest extends Request {
    private String orderId;
    private String phone;

    public CodeSendRequest(Context context, String orderId, String phone) {
        super(context);

        this.orderId = orderId;
        this.phone = phone;
    }

    @Override
    protected String getEndpoint() {
        // Uses the same path as the confirm call but without the CONFIRM segment; the phone value
        // is percent-encoded, so a leading "+" is sent as "%2B" rather than being read as a space.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath(orderId)
                .appendPath(MainConstants.ORDER_CODE)
                .appendQueryParameter("phone", phone)
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }
}
