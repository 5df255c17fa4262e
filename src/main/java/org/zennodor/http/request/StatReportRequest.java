/*
 * Sends a GET whose query carries the filter's report type, interval and time range, with no body.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;
import org.zennodor.http.holder.Filter;

/**
 * Fetches the driver's statistics report of the filter's type, grouped by its interval, within
 * its time range.
 */
public class StatReportRequest extends Request {
    private Filter filter;

    public StatReportRequest(Context context, Filter filter) {
        super(context);

        this.filter = filter;
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }

    /**
     * The filter is read when the URL is built, not in the constructor. The type and interval must
     * be non-null, since name() is called on them, and the enum constant names are what is sent.
     */
    @Override
    protected String getEndpoint() {
        // Example: "/api/driver/report/stat?type=INCOME&interval=DAY&timeFrom=0&timeTo=1700000000000".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.STAT_REPORT)
                .appendQueryParameter("type", filter.getDriverStatType().name())
                .appendQueryParameter("interval", filter.getInterval().name())
                .appendQueryParameter("timeFrom", String.valueOf(filter.getTimeFrom()))
                .appendQueryParameter("timeTo", String.valueOf(filter.getTimeTo()))
                .build()
                .toString();
    }
}
