// Stand-in for com.google.maps.android.heatmaps.HeatmapTileProvider (Maps SDK utility library): keeps
// the weighted points of the heat map; the stand-in map draws no tiles. As in the real builder,
// empty input is refused.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {
    private final List<WeightedLatLng> weightedData;

    private HeatmapTileProvider(Collection<WeightedLatLng> weightedData) {
        this.weightedData = new ArrayList<>(weightedData);
    }

    public static class Builder {
        private Collection<WeightedLatLng> weightedData;

        public Builder weightedData(Collection<WeightedLatLng> weightedData) {
            if (weightedData.isEmpty())
                throw new IllegalArgumentException("No input points.");
            this.weightedData = weightedData;
            return this;
        }

        public HeatmapTileProvider build() {
            if (weightedData == null)
                throw new IllegalStateException("No input data: you must use either .data or .weightedData before building");
            return new HeatmapTileProvider(weightedData);
        }
    }
}
