/*
 * Describes a PUT call on the same car-select path used to select a car, with one more trailing
 * segment taken from carTypeIds.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class SelectCarTypesRequest extends Request {
    /**
     * carTypeIds is a single int, so each request can send only one value.
     */
    private int carId, carTypeIds;

    public SelectCarTypesRequest(Context context, int carId, int carTypeIds) {
        super(context);

        this.carId = carId;
        this.carTypeIds = carTypeIds;
    }

    @Override
    protected String getEndpoint() {
        // For carId 12 and carTypeIds 3 the segments are CAR, "12", CAR_SELECT, "3".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.CAR)
                .appendPath(String.valueOf(carId))
                .appendPath(MainConstants.CAR_SELECT)
                .appendPath(String.valueOf(carTypeIds))
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }
}
