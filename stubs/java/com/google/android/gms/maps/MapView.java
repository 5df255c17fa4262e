// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK): a plain FrameLayout that hands
// out one GoogleMap stand-in. As with the real view, the host forwards onCreate, onResume, onPause
// and onDestroy. The map is ready once the view has been created and laid out, as the real map
// needs its drawing surface first.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private boolean laidOut = false;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this, handler);
        if (laidOut)
            onMapReady();
    }

    /**
     * The callback is posted on the main thread once the map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null && laidOut)
            onMapReady();
    }

    public void onResume() {
        if (map != null)
            map.setResumed(true);
    }

    public void onPause() {
        if (map != null)
            map.setResumed(false);
    }

    /**
     * Stops the location source and drops the answers and callbacks not yet delivered.
     */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        pending.clear();
        if (map != null) {
            map.setResumed(false);
            map = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut && right > left && bottom > top) {
            laidOut = true;
            if (map != null)
                onMapReady();
        }
    }

    private void onMapReady() {
        GoogleMap googleMap = map;
        googleMap.onLaidOut();
        pending.forEach(callback -> handler.post(() -> callback.onMapReady(googleMap)));
        pending.clear();
    }
}
