// Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Maps SDK): an overlay kept on its
// GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<TileOverlay> map;
    private final TileProvider tileProvider;

    /**
     * The map is the GoogleMap's overlay list, which the new overlay joins.
     */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> map) {
        this.map = map;
        this.tileProvider = options.getTileProvider();
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
