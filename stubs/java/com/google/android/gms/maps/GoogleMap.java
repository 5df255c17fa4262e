// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK): renders nothing, but keeps the
// markers, lines, circles, overlays, camera, padding and settings that are set on it; the markers, lines,
// circles and overlays can be read back. It belongs to one MapView, which tells it when it is laid out,
// resumed or paused.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final MapView view;
    private final Handler handler;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private float minZoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean loaded = false;
    private OnMapLoadedCallback onMapLoaded;
    private boolean resumed = false;
    private boolean myLocationEnabled = false;
    private LocationSource locationSource;
    private LocationSource activeLocationSource;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener myLocationListener = location -> myLocation = location;

    GoogleMap(MapView view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * The current camera is moved in if it is further out.
     */
    public void setMinZoomPreference(float minZoom) {
        this.minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoom));
        setCamera(camera);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(view.getWidth() - padding[0] - padding[2], view.getHeight() - padding[1] - padding[3],
                view.getResources().getDisplayMetrics().density));
    }

    /**
     * Nothing is drawn, so the camera is at the end of the animation at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void setCamera(CameraPosition position) {
        camera = CameraPosition.fromLatLngZoom(position.target, Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom)));
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, circles);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(options, tileOverlays);
    }

    /**
     * Removes every marker, line, circle and overlay.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        tileOverlays.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    /**
     * The callback runs once, posted on the main thread, as soon as the map view has been laid out.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoaded = callback;
        if (loaded)
            dispatchMapLoaded();
    }

    void onLaidOut() {
        if (!loaded) {
            loaded = true;
            dispatchMapLoaded();
        }
    }

    private void dispatchMapLoaded() {
        OnMapLoadedCallback callback = onMapLoaded;
        onMapLoaded = null;
        if (callback != null)
            handler.post(callback::onMapLoaded);
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
        updateLocationSource();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    void setResumed(boolean resumed) {
        this.resumed = resumed;
        updateLocationSource();
    }

    /**
     * The location source is active while my-location is on and the map view is resumed.
     */
    private void updateLocationSource() {
        LocationSource source = resumed && myLocationEnabled ? locationSource : null;
        if (source != activeLocationSource) {
            if (activeLocationSource != null)
                activeLocationSource.deactivate();
            activeLocationSource = source;
            if (source != null)
                source.activate(myLocationListener);
        }
    }
}
