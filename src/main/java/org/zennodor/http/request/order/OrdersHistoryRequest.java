/*
 * Builds a GET for one page of past orders, putting the filter's time range and the page index and
 * size into the query; only the time fields of the filter are used.
 */
package org.zennodor.http.request.order;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;
import org.zennodor.http.holder.Filter;
import org.zennodor.http.request.Request;

/**
 * Fetches one page of the driver's past orders within the filter's time range.
 */
public class OrdersHistoryRequest extends Request {
    private Filter filter;
    /**
     * Both are sent unchanged; neither is checked for zero or negative values.
     */
    private int page, size;

    public OrdersHistoryRequest(Context context, Filter filter, int page, int size) {
        super(context);

        this.filter = filter;
        this.page = page;
        this.size = size;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }

    /**
     * The filter's times are read when the URL is built, and each number is turned into its
     * decimal text, so a timeTo of 1700000000000 goes out as that digit string.
     */
    @Override
    protected String getEndpoint() {
        // Example: "/api/driver/order/history?timeFrom=0&timeTo=1700000000000&page=0&size=20".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.ORDER)
                .appendPath("history")
                .appendQueryParameter("timeFrom", String.valueOf(filter.getTimeFrom()))
                .appendQueryParameter("timeTo", String.valueOf(filter.getTimeTo()))
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("size", String.valueOf(size))
                .build()
                .toString();
    }
}
