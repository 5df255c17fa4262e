/*
 * Describes a PUT call that reports the device to the server: a stored phone number plus the OS
 * SDK level, release string, manufacturer and model taken from Build.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class DeviceUpdateInfoRequest extends Request {
    /**
     * Supplied by the caller rather than taken from the default preferences, and read only when
     * the endpoint is built.
     */
    private SharedPreferences preferences;

    public DeviceUpdateInfoRequest(Context context, SharedPreferences preferences) {
        super(context);

        this.preferences = preferences;
    }

    @Override
    protected String getEndpoint() {
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.DEVICE_INFO)
                .appendQueryParameter("phone", preferences.getString("phone", ""))
                .appendQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT))
                .appendQueryParameter("version", Build.VERSION.RELEASE)
                .appendQueryParameter("manufacturer", Build.MANUFACTURER)
                .appendQueryParameter("model", Build.MODEL)
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }
}
