package org.zennodor.android.holder;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import lombok.Getter;
import lombok.Setter;

/**
 * What Functions.drawRoute put on the map. Empty until a route is drawn.
 */
@Getter
@Setter
public class MapRouteHolder {
    private CameraUpdate camera;
    private Polyline polyline;
    private Marker start;
    private Marker end;

    public boolean isExists() {
        return camera != null;
    }
}
