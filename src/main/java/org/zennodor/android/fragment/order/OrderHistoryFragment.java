/*
 * Shows a finished order: it loads the order's GPS data, fills the info panel from it through
 * OrderFragment.setUpOrder, and draws the recorded route on the map. The GPS answer and the map
 * callback can arrive in either order. Both therefore end by calling drawRoute, which acts only
 * once map and gpsData are both set and no route exists yet. onDestroyView clears the route so
 * that a new map can draw it again.
 */
package org.zennodor.android.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilevel.androidtools.network.HttpHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.zennodor.R;
import org.zennodor.android.fragment.MapFragment;
import org.zennodor.android.holder.MapRouteHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.answer.socketproxy.order.OrderGpsDataGetAnswer;
import org.zennodor.http.holder.OrderGpsData;
import org.zennodor.http.request.order.OrderGpsDataRequest;

/**
 * One past order, by the "current_order_id" argument: its details over the map and the route
 * recorded for it. The route is drawn once both the map and the GPS data are there.
 */
public class OrderHistoryFragment extends MapFragment {
    /**
     * Set by the GPS answer. It is kept when the view is destroyed, unlike route.
     */
    private OrderGpsData gpsData;
    /**
     * Non-null once drawn. The null check in drawRoute keeps the route from being drawn twice on
     * the same map.
     */
    private MapRouteHolder route;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_HISTORY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_order_history, container, false);
        main = super.onCreateView(inflater, container, savedInstanceState);

        setTitle(R.string.frag_title_order);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Hidden until the GPS data arrives, so a half-filled panel never shows.
        view.findViewById(R.id.viewOrderInfo).setVisibility(View.GONE);

        view.findViewById(R.id.btnLocation)
                .setOnClickListener(v -> {
                    // The location button does nothing until a route has been drawn and reports
                    // that it exists.
                    if (map != null && route != null && route.isExists())
                        map.animateCamera(route.getCamera());
                });

        startProgress();

        Context context = requireContext();
        String orderId = requireArguments().getString(MainConstants.KEY_CURRENT_ORDER_ID);
        HttpHelper.getInstance().call(context,
                new OrderGpsDataRequest(context, orderId),
                new OrderGpsDataGetAnswer(context, holder -> {
                    // The view may be gone by the time the answer arrives.
                    if (getView() == null)
                        return;

                    gpsData = holder.getData().getContent();

                    View viewOrderInfo = main.findViewById(R.id.viewOrderInfo);
                    OrderFragment.setUpOrder(context, viewOrderInfo, gpsData.getOrder());
                    viewOrderInfo.setVisibility(View.VISIBLE);

                    drawRoute();
                }, status -> stopProgress()));
    }

    @Override
    public void onDestroyView() {
        // The route belongs to the map of the old view. Clearing it lets drawRoute draw again on
        // the next map.
        route = null;

        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        drawRoute();
    }

    private void drawRoute() {
        // Whichever of onMapReady and the GPS answer comes second does the drawing; the first
        // returns here with nothing drawn. The two markers are passed as green first and red
        // second.
        if (map != null && gpsData != null && route == null) {
            route = functions.drawRoute(getResources(), map,
                    BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN),
                    BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
                    gpsData.getPoints());
        }
    }
}
