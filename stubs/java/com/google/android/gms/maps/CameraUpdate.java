// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK): a target and zoom, or
// bounds that the camera is fitted to within the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final int TILE_SIZE_DP = 256;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The width and height are the map view's area left inside the map padding, in pixels. Bounds are
     * fitted on the Web Mercator projection, where the world is 256 dp wide at zoom 0.
     */
    CameraPosition apply(int width, int height, float density) {
        if (bounds == null)
            return CameraPosition.fromLatLngZoom(target, zoom);

        if (width <= 0 || height <= 0)
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double lngFraction = (lngSpan < 0 ? lngSpan + 360 : lngSpan) / 360;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);

        double worldWidth = TILE_SIZE_DP * density;
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double scale = Math.min(lngFraction > 0 ? availableWidth / (worldWidth * lngFraction) : Double.MAX_VALUE,
                latFraction > 0 ? availableHeight / (worldWidth * latFraction) : Double.MAX_VALUE);

        return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) (Math.log(scale) / Math.log(2)));
    }

    private static double mercatorY(double latitude) {
        double radians = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + radians / 2));
    }
}
