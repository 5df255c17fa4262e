// Stand-in for com.google.android.gms.maps.LocationSource (Google Maps SDK): the map activates its
// location source while my-location is on and the map view is resumed.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
