/*
 * Describes a GET call for dashboards that tells the server the news timestamp last stored in the
 * app's default shared preferences.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class DashboardsRequest extends Request {
    public DashboardsRequest(Context context) {
        super(context);
    }

    @Override
    protected String getEndpoint() {
        // Read on every getEndpoint call rather than in the constructor, so a value saved later is
        // picked up; when the key was never written, the default 0 is sent as "newsDate=0".
        long newsDate = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(MainConstants.KEY_NEWS_DATE, 0L);

        return Uri.EMPTY.buildUpon()
                .path(MainConstants.DASHBOARDS)
                .appendQueryParameter("newsDate", String.valueOf(newsDate))
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }
}
