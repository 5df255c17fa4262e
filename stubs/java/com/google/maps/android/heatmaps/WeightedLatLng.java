// Stand-in for com.google.maps.android.heatmaps.WeightedLatLng (Maps SDK utility library): a heat map
// point with its intensity.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;

public class WeightedLatLng {
    public static final double DEFAULT_INTENSITY = 1;
    private final LatLng latLng;
    private final double intensity;

    /**
     * As in the real class, a negative intensity becomes the default one.
     */
    public WeightedLatLng(LatLng latLng, double intensity) {
        this.latLng = latLng;
        this.intensity = intensity >= 0 ? intensity : DEFAULT_INTENSITY;
    }
}
