/*
 * Describes a PUT call that selects a car by id, with the id carried as a path segment and no
 * query string.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class SelectCarRequest extends Request {
    private int carId;

    public SelectCarRequest(Context context, int carId) {
        super(context);

        this.carId = carId;
    }

    @Override
    protected String getEndpoint() {
        // For carId 12 the path reads CAR, "12", then CAR_SELECT, each segment joined by a slash.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.CAR)
                .appendPath(String.valueOf(carId))
                .appendPath(MainConstants.CAR_SELECT)
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }
}
