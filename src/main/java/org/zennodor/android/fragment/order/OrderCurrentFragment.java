/*
 * Shows the driver's current order as a map with a bottom sheet that holds one of three panels
 * (new, in progress, client boarded), chosen from the order's status. The order is resolved in
 * onCreateView, and onViewCreated builds the OrderHelper and panel references. onStart renders the
 * status at once and registers for "OrdersListProtocol" answers, which re-render through
 * checkOrderStatus on each orders-list change. Driver actions (cancel, encourage, board, release,
 * delay) go through OrderHelper, often after a GPS check and a reason or payment dialog. Countdown
 * timers, the price listener and the socket listener are shared state that stop() tears down in
 * onStop or when the order ends.
 */
package org.zennodor.android.fragment.order;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.interfaces.DIALOG_MODE;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.zennodor.R;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.dialog.bottomsheet.OrderMoreDialog;
import org.zennodor.android.dialog.bottomsheet.OrderOfferedDialog;
import org.zennodor.android.dialog.bottomsheet.SelectPaymentTypeDialog;
import org.zennodor.android.dialog.bottomsheet.SelectReasonDialog;
import org.zennodor.android.dialog.bottomsheet.SelectTimeDialog;
import org.zennodor.android.fragment.MapFragment;
import org.zennodor.android.helper.DrawableHelper;
import org.zennodor.android.helper.NavigationHelper;
import org.zennodor.android.helper.OrderHelper;
import org.zennodor.android.helper.OrderUIHelper;
import org.zennodor.android.helper.ToastHelper;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.MapRouteHolder;
import org.zennodor.android.holder.ReasonHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.holder.order.OrderStatusHolder;
import org.zennodor.android.interfaces.Address;
import org.zennodor.android.interfaces.GpsData;
import org.zennodor.android.interfaces.OnSingleClickListener;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.EnumConstants;
import org.zennodor.constants.MainConstants;
import org.zennodor.protocol.ConstantsProtocol;
import org.zennodor.ui.AddressesView;

public class OrderCurrentFragment extends MapFragment implements GoogleMap.OnMapLoadedCallback {

    /**
     * Built in onViewCreated for the resolved order; the socket listener and checkOrderStatus rely
     * on it being set before onStart registers them.
     */
    private OrderHelper orderHelper;
    /**
     * In checkOrderStatus a panel's visibility doubles as an "already set up" flag, so listeners
     * are attached only on the first render of each panel.
     */
    private View viewOrderInfo, viewOrderNew, viewOrderInProgress, viewOrderClientBoarded;
    private String labelMinutes;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private BitmapDescriptor markerClientBitmap;
    /**
     * At most one countdown runs at a time; both schedulers cancel the previous timer first.
     */
    private CountDownTimer countDownTimer;
    private final Object lock = new Object[0];

    /**
     * Bottom map padding equal to the sheet's measured height; it stays 0 until the post in
     * setUpOrder measures it, and stays 0 when bottomSheetMarginStart is positive.
     */
    private int viewOrderInfoSize = 0;
    private int bottomSheetMarginStart = 0;
    /**
     * mapRoute's start holds the single client marker; drawClient adds one only while it is null,
     * so it must be reset before the marker can move.
     */
    private MapRouteHolder mapRoute = new MapRouteHolder();

    /**
     * firstTime limits the pickup zoom to the first map load; finished keeps the terminal dialogs
     * from reappearing on repeated socket answers.
     */
    private boolean firstTime = true,
            finished = false;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_CURRENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in main, and the view returned by super.onCreateView then
        // replaces it.
        main = inflater.inflate(R.layout.fragment_order_current, container, false);

        main = super.onCreateView(inflater, container, savedInstanceState);

        getControllerActivity().getDrawerIndicatorHelper()
                .hide();

        getControllerActivity().setFullscreen();

        // Stored as the current order; it can be null when the id is not in the driver's order
        // list, which onViewCreated and onStart check.
        setCurrentOrder(getOrder(getControllerActivity(), getCurrentOrder()));

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without an order nothing is bound here; onStart then finishes the activity.
        if (getCurrentOrder() == null)
            return;

        orderHelper = new OrderHelper(getControllerActivity(), getCurrentOrder(), getSocketServerInterfaces());

        labelMinutes = getString(R.string.template_minutes);
        bottomSheetMarginStart = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_margin_start);

        viewOrderInfo = view.findViewById(R.id.viewOrderInfo);
        viewOrderNew = view.findViewById(R.id.viewOrderNew);
        viewOrderInProgress = view.findViewById(R.id.viewOrderInProgress);
        viewOrderClientBoarded = view.findViewById(R.id.viewOrderClientBoarded);

        bottomSheetBehavior = BottomSheetBehavior.from(viewOrderInfo);

        // Frames the whole route when one exists, otherwise centres on the driver's last known
        // location.
        view.findViewById(R.id.btnLocation)
                .setOnClickListener((v) -> {
                    if (mapRoute.isExists())
                        zoomRoute();
                    else
                        zoomCurrentLocation();
                });

        setUpOrder();
    }

    @Override
    public void onStart() {
        super.onStart();

        ControllerActivity<?> controllerActivity = getControllerActivity();
        if (getCurrentOrder() == null) {
            controllerActivity.finish();
            return;
        }

        // Balanced by removeOnAnswered in stop(), which onStop calls, so each start registers the
        // listener once.
        getSocketServerInterfaces()
                .addOnAnswered("OrdersListProtocol", onOrdersListChanged);

        // Renders the current status immediately instead of waiting for the next socket answer,
        // then handles intent extras (error message, prior order, offered order).
        checkOrderStatus(controllerActivity, orderHelper);
        refreshOrders(controllerActivity, controllerActivity.getIntent());
    }

    @Override
    public void onStop() {
        TaksiService taksiService = getService();
        // Detaches the listener so the service stops calling into a stopped fragment.
        if (taksiService != null)
            taksiService.setOnMyLocationChanged(null);

        if (map != null) {
            map.clear();
            // map.clear() has already removed the marker; resetting start lets drawClient add it
            // again after the next start, since it skips while start is set.
            mapRoute.setStart(null);
        }

        stop();
        super.onStop();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onMapLoaded() {
        // Read before the map check and used only for the search-distance drawing.
        LocationHolder locationHolder = getLocation();
        if (map != null) {
            OrderHolder order = getCurrentOrder();
            if (order != null) {
                // After boarding the client marker goes on the destination, before that on the
                // pickup address.
                drawClient(order.getStatus().isClientBoarded() ? order.getAddressTo() : order.getAddressFrom());
                if (firstTime) {
                    zoomLocation(order.getAddressFrom());
                    firstTime = false;
                }
            }

            drawSearchDistance(locationHolder, getDriver().getDriverInfo().getSearchDistance());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // Built here so it exists before setUpMap registers onMapLoaded, which draws markers with
        // it.
        markerClientBitmap = BitmapDescriptorFactory.fromBitmap(DrawableHelper.getInstance().getBitmap(getResources(), R.drawable.marker_client, R.dimen.map_marker_size));

        setUpMap(googleMap);
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        // The service and the map can become ready in either order; this path covers the map being
        // first, while setUpMap covers the service being first.
        if (map != null) {
            setUpMyLocation();
            drawSearchDistance(getLocation(), getDriver().getDriverInfo().getSearchDistance());
        }
    }

    /**
     * Prefers the id of the order already held and falls back to the KEY_CURRENT_ORDER_ID intent
     * extra, then looks the id up in the driver's orders, so a stale held order is replaced by the
     * list's current instance.
     */
    private OrderHolder getOrder(FragmentActivity fragmentActivity, OrderHolder currentOrder) {
        String orderId = null;
        if (currentOrder != null)
            orderId = currentOrder.getId();
        if (orderId == null) {
            Bundle bundle = fragmentActivity.getIntent().getExtras();
            orderId = bundle != null ? bundle.getString(MainConstants.KEY_CURRENT_ORDER_ID) : null;
        }

        return getDriver().getOrders()
                .get(orderId);
    }

    private void setUpMap(GoogleMap googleMap) {
        if (getService() != null)
            setUpMyLocation();

        // Zoom cannot go below 10; the padding keeps the map content above the bottom sheet, and
        // the value is refreshed later by setUpOrder once the sheet is measured.
        googleMap.setMinZoomPreference(10.0f);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setPadding(0, 0, 0, viewOrderInfoSize);
        googleMap.setOnMapLoadedCallback(this);
    }

    /**
     * Called again each time a panel first becomes visible, because the sheet's height changes
     * with its content.
     */
    private void setUpOrder() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // post runs after layout, so getHeight returns the measured sheet height instead of 0; the
        // peek height is set to the full height, so collapsing still shows the entire panel.
        viewOrderInfo.post(() -> {
            if (bottomSheetMarginStart <= 0) {
                viewOrderInfoSize = viewOrderInfo.getHeight();
                if (map != null)
                    map.setPadding(0, 0, 0, viewOrderInfoSize);
            }

            bottomSheetBehavior.setPeekHeight(viewOrderInfo.getHeight());
        });
    }

    /**
     * The status callback given to OrderUIHelper finishes the activity, whatever status it
     * reports.
     */
    private void setUpOrderNew(FragmentActivity fragmentActivity, OrderHelper orderHelper, View viewOrderNew) {
        if (viewOrderNew.getVisibility() != View.VISIBLE) {
            OrderUIHelper orderUIHelper = new OrderUIHelper(orderHelper);
            orderUIHelper.setUpOrderNew(fragmentActivity, viewOrderNew, getChildFragmentManager(), null, status -> fragmentActivity.finish());
            viewOrderNew.setVisibility(View.VISIBLE);
            setUpOrder();
        }

        // Runs on every render, but drawClient adds a marker only if none exists.
        drawClient(orderHelper.getOrder().getAddressFrom());
    }

    private void setUpOrderInProgress(FragmentActivity fragmentActivity, OrderHelper orderHelper, View viewOrderInProgress) {
        OrderHolder order = orderHelper.getOrder();
        OrderStatusHolder orderStatus = order.getStatus();

        Button btnSubmit = viewOrderInProgress.findViewById(R.id.btnSubmit);
        View btnDelayed = viewOrderInProgress.findViewById(R.id.btnDelayed);
        TextView textDuration = viewOrderInProgress.findViewById(R.id.textDuration);

        // Listeners are bound only on the first render; later status checks only update the timer,
        // the texts and button visibility.
        if (viewOrderInProgress.getVisibility() != View.VISIBLE) {
            OrderUIHelper orderUIHelper = new OrderUIHelper(orderHelper);
            orderUIHelper.setUpAddressAndComment(viewOrderInProgress);

            viewOrderInProgress.findViewById(R.id.btnMore)
                    .setOnClickListener((v) -> {
                        OrderMoreDialog orderMoreDialog = new OrderMoreDialog(order, () -> cancelOrder(fragmentActivity, orderHelper));
                        orderMoreDialog.show(getChildFragmentManager(), "OrderMore");
                    });

            // Two-step button: while the order is not yet encouraged a tap encourages it; after
            // that the next tap boards the client.
            btnSubmit.setOnClickListener((OnSingleClickListener)(v) -> {
                if (orderHelper.getOrder().getStatus().isEncourage())
                    clientBoarded(fragmentActivity, orderHelper);
                else
                    encourageOrder(fragmentActivity, orderHelper);
            });

            btnDelayed.setOnClickListener((v) -> {
                // After the server accepts the delay, the time-left countdown is restarted so it
                // reflects the new arrival time.
                SelectTimeDialog timeDialog = new SelectTimeDialog((minutes) -> {
                    orderHelper.delayOrder(minutes, (holder) -> scheduleTimeLeft(orderHelper, textDuration, btnDelayed));
                });
                timeDialog.show(getChildFragmentManager(), "SelectTime");
            });

            viewOrderInProgress.setVisibility(View.VISIBLE);
            setUpOrder();
        }

        // Once encouraged, delaying is no longer offered and the destination line follows
        // isAddressToVisible.
        if (orderStatus.isEncourage()) {
            AddressesView layoutAddressFromTo = viewOrderInProgress.findViewById(R.id.layoutAddressFromTo);
            layoutAddressFromTo.setAddressToVisibility(orderHelper.isAddressToVisible());
            btnDelayed.setVisibility(View.GONE);
        } else
            btnDelayed.setVisibility(View.VISIBLE);

        drawClient(order.getAddressFrom());
        // Timer choice: encourage2 stops the timer and shows zero; a prior order counts down to
        // arrival; otherwise the encourage countdown runs. Before encourage1, the arrival
        // countdown runs and navigation may open once.
        if (orderStatus.isEncourage1()) {
            if (orderStatus.isEncourage2())
                cancelCountDownTimer(textDuration);
            else if (order.isPrior())
                scheduleTimeLeft(orderHelper, textDuration, btnDelayed);
            else
                scheduleEncourage(orderHelper, textDuration);
            btnSubmit.setText(R.string.text_start_trip);
        } else {
            scheduleTimeLeft(orderHelper, textDuration, btnDelayed);
            openNavigation(order);
        }
    }

    private void setUpOrderClientBoarded(FragmentActivity fragmentActivity, OrderHelper orderHelper, View viewOrderClientBoarded) {
        PriceCalculatorController priceCalculatorController = PriceCalculatorController.getInstance();
        OrderHolder order = orderHelper.getOrder();

        // The listener is installed only if none is set; stop() clears it, so a restarted fragment
        // installs it again, and notifyOnChanged fills the texts at once.
        if (priceCalculatorController.getOnChanged() == null) {
            TextView textPrice = viewOrderClientBoarded.findViewById(R.id.textPrice);
            TextView textTripData = viewOrderClientBoarded.findViewById(R.id.textTripData);

            priceCalculatorController.setOnChanged((motion, price, dist, time) -> {
                textPrice.setText(functions.formatPrice(price));
                textTripData.setText(fragmentActivity
                        .getString(R.string.template_trip_data,
                            functions.getMinutes(time),
                            (dist / 1000.0)));
            });

            priceCalculatorController.notifyOnChanged();
        }

        if (viewOrderClientBoarded.getVisibility() != View.VISIBLE) {
            AddressesView layoutAddressFromTo = viewOrderClientBoarded.findViewById(R.id.layoutAddressFromTo);
            // While boarded, the panel shows the destination in the "from" slot and hides the "to"
            // line.
            layoutAddressFromTo.setAddressFrom(order.getAddressTo());
            layoutAddressFromTo.setAddressToVisibility(false);

            TextView textComment = viewOrderClientBoarded.findViewById(R.id.textComment);
            textComment.setText(order.getComments());
            textComment.setVisibility(TextUtils.isEmpty(textComment.getText()) ? View.GONE : View.VISIBLE);

            viewOrderClientBoarded.findViewById(R.id.btnMore)
                    .setOnClickListener((v) -> {
                        OrderMoreDialog orderMoreDialog = new OrderMoreDialog(order, () -> cancelOrder(fragmentActivity, orderHelper));
                        orderMoreDialog.show(getChildFragmentManager(), "OrderMore");
                    });

            viewOrderClientBoarded.findViewById(R.id.btnSubmit)
                    .setOnClickListener((OnSingleClickListener)(v) -> clientReleased(fragmentActivity, orderHelper));

            viewOrderClientBoarded.setVisibility(View.VISIBLE);

            setUpOrder();

            // Passing null cancels the running countdown without rewriting any duration text.
            cancelCountDownTimer(null);

            // The pickup marker is removed first; otherwise drawClient below would see a marker
            // already set and never place one on the destination.
            removeClient();
            openNavigation(order);
        }

        drawClient(order.getAddressTo());
    }

    /**
     * Assumes map is non-null; callers check it before calling.
     */
    private void zoomLocation(LatLng latLng) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getResources().getInteger(R.integer.zoom_level_default)));
    }

    private void zoomLocation(GpsData gpsData) {
        zoomLocation(new LatLng(gpsData.getLat(), gpsData.getLng()));
    }

    private void zoomLocation(LocationHolder locationHolder) {
        if (locationHolder != null)
            zoomLocation(new LatLng(locationHolder.getLatitude(), locationHolder.getLongitude()));
    }

    private void zoomCurrentLocation() {
        LocationHolder locationHolder = getLocation();
        if (locationHolder != null && map != null)
            zoomLocation(locationHolder);
    }

    private void zoomRoute() {
        if (map != null)
            map.animateCamera(mapRoute.getCamera());
    }

    private void setUpMyLocation() {
        LocationHolder gpsLocation = getLocation();
        // Pushes the last known location through the listener at once, so the search distance is
        // drawn before the service reports a change.
        if (gpsLocation != null)
            locationListener.onLocationChanged(gpsLocation.getLocation());

        // Requires a connected service; both callers check getService() or run from
        // onServiceConnected.
        getService().setOnMyLocationChanged(locationListener);
    }

    /**
     * No-op when a marker already exists, the map is not ready, or the address has no coordinates;
     * call removeClient first to move the marker.
     */
    private void drawClient(Address address) {
        if (map != null && mapRoute.getStart() == null && address != null && address.hasLocation()) {
            mapRoute.setStart(map.addMarker(new MarkerOptions()
                    .position(new LatLng(address.getLat(), address.getLng()))
                    .icon(markerClientBitmap)));
        }
    }

    private void removeClient() {
        if (mapRoute.getStart() != null) {
            // The marker reference is cleared even when the map is gone, so a new map gets a fresh
            // marker.
            if (map != null)
                mapRoute.getStart().remove();
            mapRoute.setStart(null);
        }
    }

    /**
     * One-shot flag: it is cleared after launching, so repeated status checks do not reopen
     * navigation.
     */
    private void openNavigation(OrderHolder order) {
        if (order.isOpenNavigation()) {
            NavigationHelper navigationHelper = new NavigationHelper(requireContext(), order);
            navigationHelper.openNavigation();
            order.setOpenNavigation(false);
        }
    }

    /**
     * Used by onStop and by doneOrder, so no socket answer, price update or timer tick reaches the
     * fragment after it stops or the order ends.
     */
    private void stop() {
        getSocketServerInterfaces().removeOnAnswered("OrdersListProtocol", onOrdersListChanged);

        PriceCalculatorController.getInstance().setOnChanged(null);

        cancelCountDownTimer();
    }

    private void cancelCountDownTimer() {
        // Same lock as the schedulers use indirectly, so cancelling and nulling the timer happen
        // together.
        synchronized (lock) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    private void scheduleTimeLeft(OrderHelper orderHelper, TextView textTimeLeft, View btnDelayed) {
        OrderHolder order = orderHelper.getOrder();

        // Hidden at start and shown again only in the last 60 seconds for non-prior orders.
        btnDelayed.setVisibility(View.GONE);

        cancelCountDownTimer();

        // One second is added so integer division rounds the shown time up: with 299600 ms left
        // the first tick gets about 300600 ms and shows 300 seconds instead of 299. A past arrival
        // time makes the value non-positive, and CountDownTimer then calls onFinish at once.
        countDownTimer = new TimeLeftTimer(orderHelper.getTimeToArrive() - System.currentTimeMillis() + 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (order.getStatus().isOrderInProgress()) {
                    int seconds = (int)(millisUntilFinished / 1000);
                    textTimeLeft.setText(functions.getTimeLeftText(labelMinutes, seconds));

                    if (seconds <= 60 && !order.isPrior())
                        btnDelayed.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                // A prior order is encouraged automatically, with no reason, when its arrival time
                // runs out.
                if (order.isPrior())
                    encourageOrder(orderHelper, getLocation(), null);
            }
        };

        countDownTimer.start();
    }

    private void scheduleEncourage(OrderHelper orderHelper, TextView textEncourageTimeLeft) {
        OrderHolder order = orderHelper.getOrder();

        cancelCountDownTimer();

        // Unlike scheduleTimeLeft, finishing always encourages automatically, whatever the order's
        // prior flag.
        countDownTimer = new TimeLeftTimer(orderHelper.getEncourageTimeLeft(false)) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (order.getStatus().isOrderInProgress()) {
                    int seconds = (int)(millisUntilFinished / 1000);
                    textEncourageTimeLeft.setText(functions.getTimeLeftText(labelMinutes, seconds));
                }
            }

            @Override
            public void onFinish() {
                encourageOrder(orderHelper, getLocation(), null);
            }
        };

        countDownTimer.start();
    }

    /**
     * A non-null view is reset to the zero-time label before the timer is cancelled.
     */
    private void cancelCountDownTimer(TextView textDuration) {
        if (textDuration != null)
            textDuration.setText(functions.getTimeLeftText(labelMinutes, 0));

        cancelCountDownTimer();
    }

    private void cancelOrder(Context context, OrderHelper orderHelper) {
        // A cancel reason is asked for only with a valid GPS fix; the chosen reason goes straight
        // to orderHelper.cancelOrder.
        if (functions.isCorrectLocation(getLocation())) {
            SelectReasonDialog cancelReasonDialog = new SelectReasonDialog(orderHelper.getCancelReasons(), orderHelper::cancelOrder);
            cancelReasonDialog.show(getChildFragmentManager(), "SelectCancelReason");
        } else
            ToastHelper.makeText(context, R.string.msg_gps, Toast.LENGTH_SHORT).show();
    }

    private void encourageOrder(Context context, OrderHelper orderHelper) {
        // Encouraging is refused while the helper reports another unfinished order in the sorted
        // list.
        if (orderHelper.isAvailableEncourage(getDriver().getOrders().getSorted()))
            encourageOrder(context, orderHelper, getLocation());
        else
            ToastHelper.makeText(context, R.string.error_exist_undone_order, Toast.LENGTH_SHORT).show();
    }

    private void clientBoarded(Context context, OrderHelper orderHelper) {
        LocationHolder location = getLocation();
        if (functions.isCorrectLocation(location)) {
            OrderHolder order = orderHelper.getOrder();
            // Set before the boarded request, so the CLIENT_BOARDED render can open navigation
            // according to the driver's setting.
            order.setOpenNavigation(functions.isNavigationOpenAutomatic(context));
            orderHelper.clientBoarded(location);
        } else
            ToastHelper.makeText(context, R.string.msg_gps, Toast.LENGTH_SHORT).show();
    }

    /**
     * Inner (non-static) because the company and coupon branches open dialogs through the
     * fragment; only STANDARD releases at once, the others release later through
     * CustomOnDialogResult.
     */
    private class CustomOnPaymentTypeSelected implements SelectPaymentTypeDialog.OnPaymentTypeSelected {
        private OrderHelper orderHelper;
        private LocationHolder location;

        public CustomOnPaymentTypeSelected(OrderHelper orderHelper, LocationHolder location) {
            this.orderHelper = orderHelper;
            this.location = location;
        }

        @Override
        public void onSelected(ConstantsProtocol.PAYMENT_TYPE paymentType) {
            switch (paymentType) {
                case STANDARD:
                    orderHelper.clientReleased(ConstantsProtocol.PAYMENT_TYPE.STANDARD, location);
                    break;
                case CLIENT_COMPANY:
                    showCodeConfirmDialog(orderHelper, location);
                    break;
                case COUPON:
                    showEnterCouponDialog(orderHelper, location);
                    break;
            }
        }
    }

    /**
     * The dialog result is cast to ReasonHolder and sent with the payment type chosen earlier;
     * cancelling sends nothing, so the order stays boarded and the submit button remains
     * available.
     */
    private static class CustomOnDialogResult implements com.prilevel.androidtools.holder.DialogParamsHolder.OnDialogResult {
        private OrderHelper orderHelper;
        private ConstantsProtocol.PAYMENT_TYPE paymentType;
        private LocationHolder location;

        public CustomOnDialogResult(OrderHelper orderHelper, ConstantsProtocol.PAYMENT_TYPE paymentType, LocationHolder location) {
            this.orderHelper = orderHelper;
            this.paymentType = paymentType;
            this.location = location;
        }

        @Override
        public void showResult(DIALOG_MODE dialogMode, Object result) {
            orderHelper.clientReleased(paymentType, location, (ReasonHolder)result);
        }

        @Override
        public void cancel(DIALOG_MODE dialogMode) {

        }
    }

    /**
     * No reason is needed once encourage1 is set or the driver is near the client; otherwise a
     * valid GPS fix and an encourage reason are required.
     */
    private void encourageOrder(Context context, OrderHelper orderHelper, LocationHolder locationHolder) {
        OrderHolder order = orderHelper.getOrder();
        if (order.getStatus().isEncourage1() || order.getStatus().isNearClient())
            encourageOrder(orderHelper, locationHolder, null);
        else if (functions.isCorrectLocation(locationHolder)) {
            SelectReasonDialog encourageReasonDialog = new SelectReasonDialog(orderHelper.getEncourageReasons(), (reason) -> {
                encourageOrder(orderHelper, locationHolder, reason);
            });
            encourageReasonDialog.show(getChildFragmentManager(), "SelectEncourageReason");
        } else
            ToastHelper.makeText(context, R.string.msg_gps, Toast.LENGTH_SHORT).show();
    }

    private void encourageOrder(OrderHelper orderHelper, LocationHolder locationHolder, ReasonHolder reason) {
        orderHelper.encourageOrder(locationHolder, reason);
    }

    private void clientReleased(Context context, OrderHelper orderHelper) {
        LocationHolder locationHolder = getLocation();

        // GPS data is sent on every press, before the location check and whether or not that check
        // passes.
        getService()
                .sendGPSData();

        if (functions.isCorrectLocation(locationHolder))
            clientRelease(orderHelper, locationHolder);
        else
            ToastHelper.makeText(context, R.string.msg_gps, Toast.LENGTH_SHORT).show();
    }

    /**
     * Company orders go through the payment-type dialog; all other orders release as STANDARD
     * straight away.
     */
    private void clientRelease(OrderHelper orderHelper, LocationHolder locationHolder) {
        OrderHolder order = orderHelper.getOrder();
        if (order.isClientCompany()) {
            SelectPaymentTypeDialog selectPaymentTypeDialog = new SelectPaymentTypeDialog(new CustomOnPaymentTypeSelected(orderHelper, locationHolder), order.isShowFullPaymentTypes());
            selectPaymentTypeDialog.show(getChildFragmentManager(), "SelectPaymentType");
        } else
            orderHelper.clientReleased(ConstantsProtocol.PAYMENT_TYPE.STANDARD, locationHolder);

        // Set after the first attempt, so any later release shows the full payment-type list.
        order.setShowFullPaymentTypes(true);
    }

    /**
     * stop() comes first so no listener or timer fires while the activity finishes.
     */
    private void doneOrder(FragmentActivity fragmentActivity)
    {
        stop();
        fragmentActivity.finish();
    }

    /**
     * Short-circuit chain: a shown error message or a shown prior order ends it; otherwise the
     * "offeringId" extra is offered.
     */
    public synchronized void refreshOrders(ControllerActivity<?> controllerActivity, Intent intent) {
        if (intent != null
                && !functions.showErrorMessage(controllerActivity, intent)
                && !controllerActivity.showPriorOrder(functions.getExtraString(intent, "priorId"), getChildFragmentManager())) {

            String orderId = functions.getExtraString(intent, "offeringId");
            showOfferingOrder(controllerActivity, orderId);
        }
    }

    private void showOfferingOrder(ControllerActivity<?> controllerActivity, String offeringId) {
        // An empty id or an id missing from the order list shows nothing.
        OrderHolder orderHolder = TextUtils.isEmpty(offeringId) ? null : getDriver().getOrders().get(offeringId);
        if (orderHolder != null) {
            OrderHelper orderHelper = new OrderHelper(controllerActivity, orderHolder, getSocketServerInterfaces());
            OrderOfferedDialog orderOfferedDialog = new OrderOfferedDialog(orderHelper);
            orderOfferedDialog.show(getChildFragmentManager(), "OrderOffered");
        }
    }

    private void showCodeConfirmDialog(OrderHelper orderHelper, LocationHolder location) {
        // Code confirmation carries the helper's code-failure reasons and releases as
        // CLIENT_COMPANY on result.
        DialogParamsHolder dialogParamsHolder = new DialogParamsHolder()
                .setOrder(orderHelper.getOrder())
                .setReasons(orderHelper.getCodeFailureReasons())
                .setMode(EnumConstants.DIALOG_MODE.CODE_CONFIRM)
                .setTitle(getString(R.string.text_confirm_code))
                .setOnDialogResult(new CustomOnDialogResult(orderHelper, ConstantsProtocol.PAYMENT_TYPE.CLIENT_COMPANY, location));

        DialogFragmentController.make(dialogParamsHolder, getChildFragmentManager())
            .show();
    }

    private void showEnterCouponDialog(OrderHelper orderHelper, LocationHolder location) {
        DialogParamsHolder dialogParamsHolder = new DialogParamsHolder()
                .setOrder(orderHelper.getOrder())
                .setMode(EnumConstants.DIALOG_MODE.ENTER_COUPON)
                .setTitle(getString(R.string.text_enter_coupon))
                .setOnDialogResult(new CustomOnDialogResult(orderHelper, ConstantsProtocol.PAYMENT_TYPE.COUPON, location));

        DialogFragmentController.make(dialogParamsHolder, getChildFragmentManager())
                .show();
    }

    /**
     * Synchronized with refreshOrders on the fragment; each active status hides the other panels
     * and renders its own, while the two end states rely on finished so their dialogs appear only
     * once.
     */
    private synchronized void checkOrderStatus(FragmentActivity fragmentActivity, OrderHelper orderHelper) {
        OrderHolder order = orderHelper.getOrder();
        OrderStatusHolder orderStatus = order.getStatus();

        switch (orderStatus.getCurrent()) {
            case ORDER_NEW:
                viewOrderInProgress.setVisibility(View.GONE);
                viewOrderClientBoarded.setVisibility(View.GONE);

                setUpOrderNew(fragmentActivity, orderHelper, viewOrderNew);
                break;
            case ORDER_IN_PROGRESS:
                viewOrderNew.setVisibility(View.GONE);
                viewOrderClientBoarded.setVisibility(View.GONE);

                setUpOrderInProgress(fragmentActivity, orderHelper, viewOrderInProgress);
                break;
            case CLIENT_BOARDED:
                viewOrderNew.setVisibility(View.GONE);
                viewOrderInProgress.setVisibility(View.GONE);

                setUpOrderClientBoarded(fragmentActivity, orderHelper, viewOrderClientBoarded);
                break;
            case ORDER_CANCELED:
                if (!finished) {
                    finished = true;
                    viewOrderNew.setVisibility(View.GONE);
                    viewOrderInProgress.setVisibility(View.GONE);
                    viewOrderClientBoarded.setVisibility(View.GONE);

                    removeClient();

                    // A cancel by the client clears any open dialog and the main notification,
                    // then shows the reason; the activity ends only when that dialog is dismissed.
                    if (orderStatus.isCanceledByClient()) {
                        fragmentController.dismissDialog(getChildFragmentManager());
                        notificationController.cancel(EnumConstants.NOTIFICATION_CHANNEL.MAIN.getId());
                        DialogFragmentController.make(new DialogParamsHolder().setMode(EnumConstants.DIALOG_MODE.ERROR).setTitle(getString(R.string.text_order_canceled)).setMessage(fragmentActivity.getString(R.string.msg_order_canceled, order.getCancelReason().getTitle())).setOnClickListener((dialog, which) -> {
                            doneOrder(fragmentActivity);
                        }), getChildFragmentManager())
                                .show();
                    } else
                        doneOrder(fragmentActivity);
                }
                break;
            case CLIENT_RELEASED:
                viewOrderNew.setVisibility(View.GONE);
                viewOrderInProgress.setVisibility(View.GONE);

                removeClient();

                // Trip info is shown once payment is confirmed; before that the boarded panel's
                // visibility ensures the wait dialog is shown only once.
                if (order.isPayConfirmed()) {
                    if (!finished) {
                        finished = true;
                        fragmentController.dismissDialog(getChildFragmentManager());
                        DialogFragmentController.make(new DialogParamsHolder()
                                .setOrder(order)
                                .setMode(EnumConstants.DIALOG_MODE.TRIP_INFO)
                                .setTitle(fragmentActivity.getString(R.string.text_trip_info))
                                .setOnClickListener((dialog, which) -> doneOrder(fragmentActivity)), getChildFragmentManager())
                            .show();
                    }
                } else {
                    if (viewOrderClientBoarded.getVisibility() == View.VISIBLE) {
                        viewOrderClientBoarded.setVisibility(View.GONE);

                        fragmentController.dismissDialog(getChildFragmentManager());
                        DialogFragmentController.make(new DialogParamsHolder().setMode(EnumConstants.DIALOG_MODE.WAIT_PAY_CONFIRM).setTitle(fragmentActivity.getString(R.string.text_please_wait)), getChildFragmentManager())
                                .show();
                    }
                }
                break;
        }
    }

    /**
     * Each location update redraws the search distance around the new position; the provider
     * callbacks are unused.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (map != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                drawSearchDistance(latLng, getDriver().getDriverInfo().getSearchDistance());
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

    /**
     * Ticks every 1000 ms, which the schedulers turn into whole seconds.
     */
    private abstract static class TimeLeftTimer extends CountDownTimer {
        public TimeLeftTimer(long millisInFuture) {
            super(millisInFuture, 1000);
        }
    }

    private SocketClientInterfaces.OnSocketClientAnswered<?> onOrdersListChanged = new SocketClientInterfaces.OnSocketClientAnswered<Intent>() {
        // Serialises answers within this listener; it is a separate object from the fragment's
        // timer lock.
        private final Object lock = new Object[0];

        @Override
        public void showResults(SocketClientInterfaces.Answer<Intent> answer) {
            synchronized (lock) {
                // Answers arriving while the fragment is inactive are dropped; onStart renders the
                // status again anyway.
                if (isActive()) {
                    OrderHolder order = orderHelper.getOrder();
                    ControllerActivity<?> controllerActivity = getControllerActivity();
                    // An order gone from the list and not completed ends the screen; a completed
                    // order stays so the release flow can finish.
                    if (getDriver().getOrders().get(order.getId()) == null && !order.isCompleted())
                        controllerActivity.finish();
                    else {
                        checkOrderStatus(controllerActivity, orderHelper);
                        refreshOrders(controllerActivity, answer.getResult());
                    }
                }
            }
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Intent> result) {
        }
    };
}
