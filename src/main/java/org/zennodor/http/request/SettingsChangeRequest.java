/*
 * Describes a PUT call that pushes the driver's language and search distance, read from a driver
 * holder, as query parameters on the settings path.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.android.holder.DriverInfoHolder;
import org.zennodor.constants.MainConstants;

public class SettingsChangeRequest extends Request {
    /**
     * Held by reference, so the values sent are those present when getEndpoint runs, not when the
     * request was constructed.
     */
    private DriverInfoHolder driver;

    public SettingsChangeRequest(Context context, DriverInfoHolder driver) {
        super(context);

        this.driver = driver;
    }

    @Override
    protected String getEndpoint() {
        // The language text is percent-encoded by appendQueryParameter, so spaces or non-ASCII
        // characters in it survive intact.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.SETTINGS)
                .appendQueryParameter("language", driver.getLanguage())
                .appendQueryParameter("searchDistance", String.valueOf(driver.getSearchDistance()))
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }
}
