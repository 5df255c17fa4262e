package org.zennodor.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.zennodor.R;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.services.TaksiService;

/**
 * Base for screens drawn over a map. The subclass's main layout is laid over the map view, and
 * the driver's position comes from the bound TaksiService as the map's location source.
 */
public abstract class MapFragment extends MainFragment implements OnMapReadyCallback {
    protected GoogleMap map;
    private MapView mapView;
    private Circle searchDistanceCircle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());

        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        layout.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * The circle is dropped here, so a subclass that clears the map in onStop gets a new one on
     * the next draw.
     */
    @Override
    public void onStop() {
        if (searchDistanceCircle != null) {
            searchDistanceCircle.remove();
            searchDistanceCircle = null;
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        map = null;

        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);

        setUpLocationSource();
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        setUpLocationSource();
    }

    public void drawSearchDistance(LocationHolder location, int searchDistance) {
        if (location != null) {
            drawSearchDistance(new LatLng(location.getLatitude(), location.getLongitude()), searchDistance);
        }
    }

    /**
     * The radius is the driver's search distance in metres. The circle is made once and then only
     * moved.
     */
    public void drawSearchDistance(LatLng latLng, int searchDistance) {
        if (map == null) {
            return;
        }

        if (this.searchDistanceCircle == null) {
            this.searchDistanceCircle = map.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(searchDistance)
                    .strokeWidth(getResources().getDimension(R.dimen.search_distance_stroke))
                    .strokeColor(ContextCompat.getColor(requireContext(), R.color.search_distance_stroke))
                    .fillColor(ContextCompat.getColor(requireContext(), R.color.search_distance_fill)));
        } else {
            this.searchDistanceCircle.setCenter(latLng);
            this.searchDistanceCircle.setRadius(searchDistance);
        }
    }

    /**
     * The map shows the driver's position once both the map and the service are ready, whichever
     * comes second.
     */
    private void setUpLocationSource() {
        TaksiService taksiService = getService();
        if (map != null && taksiService != null) {
            map.setLocationSource(taksiService);
            map.setMyLocationEnabled(true);
        }
    }
}
