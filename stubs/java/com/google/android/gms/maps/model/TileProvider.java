// Stand-in for com.google.android.gms.maps.model.TileProvider (Google Maps SDK): the source of a tile
// overlay. The stand-in map draws no tiles, so no tile is asked for.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
