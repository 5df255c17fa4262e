/*
 * Describes a GET call for heat-map data around a coordinate pair passed at construction.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class HeatMapRequest extends Request {
    private double lat, lng;

    public HeatMapRequest(Context context, double lat, double lng) {
        super(context);

        this.lat = lat;
        this.lng = lng;
    }

    @Override
    protected String getEndpoint() {
        // String.valueOf(double) prints the full double, so 55.75 becomes "lat=55.75", while very
        // small magnitudes switch to exponent form such as "1.0E-4".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.HEAT_MAP)
                .appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lng", String.valueOf(lng))
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.GET;
    }
}
