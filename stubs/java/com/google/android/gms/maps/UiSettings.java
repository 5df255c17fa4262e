// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps SDK): the map's control switches,
// kept as the app sets them.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
