/*
 * Describes a GET call that confirms a code for an order, with the order id in the path and the
 * code in the query.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class CodeConfirmRequest extends Request {
    private String orderId;
    private String code;

    public CodeConfirmRequest(Context context, String orderId, String code) {
        super(context);

        this.orderId = orderId;
        this.code = code;
    }

    @Override
    protected String getEndpoint() {
        // Segments follow the order ORDER / orderId / ORDER_CODE / CONFIRM; appendPath and
        // appendQueryParameter percent-encode their values, so an id or code containing "/" or "&"
        // stays inside its own segment or parameter.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath(orderId)
                .appendPath(MainConstants.ORDER_CODE)
                .appendPath(MainConstants.CONFIRM)
                .appendQueryParameter("code", code)
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }
}
