package org.zennodor.android.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prilevel.androidtools.network.HttpHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.google.maps.android.heatmaps.WeightedLatLng;

import java.util.List;

import org.zennodor.R;
import org.zennodor.android.dialog.bottomsheet.CarTypesDialog;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.answer.socketproxy.BreakAnswer;
import org.zennodor.http.answer.socketproxy.HeatMapAnswer;
import org.zennodor.http.request.BreakRequest;
import org.zennodor.http.request.HeatMapRequest;

/**
 * Base layer of the main screen: the driver's position with the search-distance circle, the heat
 * map of demand around it, the break switch and the car types sheet.
 */
public class TaxiOnMapFragment extends MapFragment {
    private Button btnBreak;
    private TileOverlay heatMap;
    private boolean firstLocation = true;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.TAXI_ON_MAP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_taxi_on_map, container, false);
        main = super.onCreateView(inflater, container, savedInstanceState);

        setTitle(R.string.app_name);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        btnBreak = view.findViewById(R.id.btnBreak);
        btnBreak.setOnClickListener(v -> setBreak(requireContext(), !getDriver().isBreak()));

        view.findViewById(R.id.btnCarTypes)
                .setOnClickListener(v -> new CarTypesDialog().show(getChildFragmentManager(), "CarTypes"));

        // Centres on the driver and reloads the heat map around that position.
        view.findViewById(R.id.btnLocation)
                .setOnClickListener(v -> {
                    LocationHolder location = getLocation();
                    if (location != null && map != null) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        zoomLocation(latLng);
                        loadHeatMap(requireContext(), latLng);
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshBreak();
    }

    @Override
    public void onStop() {
        TaksiService taksiService = getService();
        if (taksiService != null)
            taksiService.setOnMyLocationChanged(null);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The overlay belongs to the map that goes with the view.
        heatMap = null;
        firstLocation = true;

        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if (getService() != null)
            setUpMyLocation();
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        if (map != null)
            setUpMyLocation();
    }

    /**
     * The last known location is fed in at once, so the circle and heat map appear without
     * waiting for the next fix.
     */
    private void setUpMyLocation() {
        LocationHolder location = getLocation();
        if (location != null)
            locationListener.onLocationChanged(location.getLocation());

        getService().setOnMyLocationChanged(locationListener);
    }

    private void zoomLocation(LatLng latLng) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getResources().getInteger(R.integer.zoom_level_default)));
    }

    private void loadHeatMap(Context context, LatLng latLng) {
        HttpHelper.getInstance().call(context,
                new HeatMapRequest(context, latLng.latitude, latLng.longitude),
                new HeatMapAnswer(context, holder -> showHeatMap(holder.getData().getList()), null));
    }

    /**
     * Replaces the previous overlay. An empty list leaves the map without one, as a heat map
     * cannot be built from no points.
     */
    private void showHeatMap(List<WeightedLatLng> points) {
        if (!isActive() || map == null)
            return;

        if (heatMap != null) {
            heatMap.remove();
            heatMap = null;
        }

        if (!points.isEmpty()) {
            HeatmapTileProvider provider = new HeatmapTileProvider.Builder()
                    .weightedData(points)
                    .build();
            heatMap = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
        }
    }

    private void setBreak(Context context, boolean active) {
        startProgress();

        // BreakAnswer stores the new state on the driver; the button is redrawn from it.
        HttpHelper.getInstance().call(context,
                new BreakRequest(context, active),
                new BreakAnswer(context, status -> {
                    stopProgress();
                    if (isActive())
                        refreshBreak();
                }));
    }

    private void refreshBreak() {
        boolean isBreak = getDriver().isBreak();
        btnBreak.setSelected(isBreak);
        btnBreak.setText(isBreak ? R.string.frag_text_break_end : R.string.frag_text_break_start);
    }

    /**
     * The first fix after the view is made centres the camera and loads the heat map; every fix
     * moves the circle.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (map != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                drawSearchDistance(latLng, getDriver().getDriverInfo().getSearchDistance());

                if (firstLocation && isActive()) {
                    firstLocation = false;
                    zoomLocation(latLng);
                    loadHeatMap(requireContext(), latLng);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
}
