/*
 * Performs the server actions on one order for a ControllerActivity: accept, delay, encourage,
 * board, release, cancel and hide. Each action starts the activity's progress indicator, sends a
 * request through HttpHelper, and stops progress in the matching answer's completion callback.
 * Actions that take a location reverse-geocode it with GeocodeHelper before the request is built.
 * The class also keeps the encourage value sent with encourage requests, filters cancel reasons by
 * encourage state, and computes the arrival and encourage countdown times read by the UI.
 */
package org.zennodor.android.helper;

import static org.zennodor.protocol.ConstantsProtocol.ORDER_STATUS.CLIENT_BOARDED;
import static org.zennodor.protocol.ConstantsProtocol.ORDER_STATUS.CLIENT_RELEASED;
import static org.zennodor.protocol.ConstantsProtocol.ORDER_STATUS.ORDER_IN_PROGRESS;

import android.os.SystemClock;

import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zennodor.Configs;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.holder.AddressHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.ReasonHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.MainConstants;
import org.zennodor.db.MainDBAdapter;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.order.OrderAcceptAnswer;
import org.zennodor.http.answer.socketproxy.order.OrderCancelAnswer;
import org.zennodor.http.answer.socketproxy.order.OrderChangeStatusAnswer;
import org.zennodor.http.answer.socketproxy.order.OrderDelayedAnswer;
import org.zennodor.http.answer.socketproxy.order.OrderHideAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.request.SocketProxyRequest;
import org.zennodor.http.request.order.OrderAcceptRequest;
import org.zennodor.http.request.order.OrderCancelRequest;
import org.zennodor.http.request.order.OrderDelayRequest;
import org.zennodor.http.request.order.OrderHideRequest;
import org.zennodor.protocol.ConstantsProtocol.PAYMENT_TYPE;
import org.zennodor.protocol.QueryProtocol;

public class OrderHelper {
    private final ControllerActivity<?> activity;
    private final SocketClientInterfaces<String> interfaces;
    private final OrderHolder order;
    /**
     * The initial 2 * 128 = 256 is only the argument the constructor hands to the status's
     * getCurrentEncourage, and the stored value is whatever that call returns. encourageOrder
     * sends twice the current value.
     */
    private long lastEncourage = 2 * 128;

    public ControllerActivity<?> getActivity() {
        return activity;
    }

    public OrderHolder getOrder() {
        return order;
    }

    public SocketClientInterfaces<String> getInterfaces() {
        return interfaces;
    }

    public OrderHelper(ControllerActivity<?> activity, final OrderHolder order, final SocketClientInterfaces<String> interfaces) {
        this.activity = activity;
        this.order = order;
        this.interfaces = interfaces;
        lastEncourage = order.getStatus().getCurrentEncourage(lastEncourage);
    }

    public long getLastEncourage() {
        return lastEncourage;
    }

    /**
     * The destination is shown only if the order has a destination holding address text. In
     * addition, either encourage1 must be set or the trip distance must exceed the configured
     * show-destination distance.
     */
    public boolean isAddressToVisible() {
        return this.order.getAddressTo() != null && this.order.getAddressTo().hasAddress() &&
                (this.order.getStatus().isEncourage1() ||
                        this.order.getTripDistance() > Configs.getShowDestinationDistance());
    }

    public void acceptOrder(int duration, Answer.OnComplete onComplete) {
        // Take time and minutes to arrive are written to the order before the request goes out, so
        // getTimeToArrive uses them whatever the answer is.
        order.setTakeTime(System.currentTimeMillis());
        order.setTimeToArrive(duration);
        activity.startProgress();
        HttpHelper.getInstance().call(activity,
                new OrderAcceptRequest(activity, order),
                new OrderAcceptAnswer(activity, status -> {
                    activity.stopProgress();
                    // onComplete is optional here, unlike in hideOrder.
                    if (onComplete != null) onComplete.onComplete(status);
                }, interfaces)
        );
    }

    public void delayOrder(int delay, Answer.OnSuccess<BasicAnswerHolder<JsonObject>> onSuccess) {
        // Same bookkeeping as acceptOrder: the delay in minutes becomes the new time to arrive,
        // counted from now.
        this.order.setTakeTime(System.currentTimeMillis());
        this.order.setTimeToArrive(delay);
        activity.startProgress();
        HttpHelper.getInstance().call(activity,
                new OrderDelayRequest(activity, this.order.getId(), this.order.getTimeToArrive()),
                new OrderDelayedAnswer(activity, onSuccess, status -> activity.stopProgress())
        );
    }

    public void encourageOrder(LocationHolder location, ReasonHolder reason) {
        activity.startProgress();
        final AddressHolder addressHolder = getAddress(location);
        // The send time uses elapsedRealtime, the same monotonic clock getEncourageTimeLeft
        // compares it with. It is stored before the request, so the repeat countdown starts even
        // if the request fails.
        order.setEncourageSendTime(SystemClock.elapsedRealtime());
        // Passes 0 and twice lastEncourage in the two status slots, where clientBoarded passes
        // ORDER_IN_PROGRESS and CLIENT_BOARDED. For example, a lastEncourage of 256 sends 512. On
        // success lastEncourage is read back from the order's status, so the next call doubles
        // that newer value.
        HttpHelper.getInstance().call(activity,
                new SocketProxyRequest(activity,
                        QueryProtocol.getOrderChangeStatusJson(order, 0L, 2 * lastEncourage, 0.0, reason, null, addressHolder, PAYMENT_TYPE.STANDARD)
                ),
                new OrderChangeStatusAnswer(activity,
                        answer -> lastEncourage = order.getStatus().getCurrentEncourage(lastEncourage),
                        status -> activity.stopProgress(), interfaces
                )
        );
    }

    public void clientBoarded(LocationHolder location) {
        activity.startProgress();
        final AddressHolder addressHolder = getAddress(location);
        // Boarding sends a price of 0.0 and no reasons; only the release carries a total price.
        HttpHelper.getInstance().call(activity, new SocketProxyRequest(activity,
                        QueryProtocol.getOrderChangeStatusJson(order, ORDER_IN_PROGRESS.getValue(), CLIENT_BOARDED.getValue(), 0.0, null, null, addressHolder, PAYMENT_TYPE.STANDARD)),
                new OrderChangeStatusAnswer(activity, null, status -> activity.stopProgress(), interfaces)
        );
    }

    public void clientReleased(PAYMENT_TYPE paymentType, LocationHolder location, ReasonHolder reason) {
        activity.startProgress();
        final AddressHolder addressHolder = getAddress(location);
        PriceCalculatorController calculatorController = PriceCalculatorController.getInstance();
        // The calculator is summed up to the release location and then paused, before its total is
        // read into the request (sum acts only while the meter runs unpaused).
        calculatorController.sum(location);
        calculatorController.pause();
        // The total is read after sum and pause. The optional reason goes in the slot after
        // encourageOrder's reason slot, and the caller's payment type replaces STANDARD.
        HttpHelper.getInstance().call(activity, new SocketProxyRequest(activity,
                        QueryProtocol.getOrderChangeStatusJson(order, CLIENT_BOARDED.getValue(), CLIENT_RELEASED.getValue(),
                                calculatorController.getTotalPrice(), null, reason, addressHolder, paymentType)),
                new OrderChangeStatusAnswer(activity, null, status -> activity.stopProgress(), interfaces)
        );
    }

    public void clientReleased(PAYMENT_TYPE paymentType, LocationHolder location) {
        // Release without a reason: null fills the reason slot.
        this.clientReleased(paymentType, location, null);
    }

    public void cancelOrder(ReasonHolder reason) {
        // The reason is stored on the order before the order itself is handed to
        // OrderCancelRequest.
        order.setCancelReason(reason);
        activity.startProgress();
        HttpHelper.getInstance().call(activity,
                new OrderCancelRequest(activity, order),
                new OrderCancelAnswer(activity, status -> activity.stopProgress(), interfaces)
        );
    }

    public void hideOrder(Answer.OnComplete onComplete) {
        activity.startProgress();
        HttpHelper.getInstance().call(activity,
                new OrderHideRequest(activity, order.getId()),
                new OrderHideAnswer(activity, status -> {
                    // The reserved order id is cleared for any answer status. onComplete is called
                    // without a null check, so it must not be null.
                    StaticVariables.setOrderIdReserved(null);
                    activity.stopProgress();
                    onComplete.onComplete(status);
                }, interfaces));
    }

    /**
     * Only the first order in the list is checked. Encouraging is allowed when that order is this
     * same order, or when it is another order whose client has not boarded. An empty list gives
     * false.
     */
    public boolean isAvailableEncourage(List<OrderHolder> ordersList) {
        OrderHolder orderHolder = ordersList.isEmpty() ? null : ordersList.get(0);
        return orderHolder != null &&
                (orderHolder.getId().equals(order.getId()) || !orderHolder.getStatus().isClientBoarded());
    }

    public List<ReasonHolder> getCancelReasons() {
        final List<ReasonHolder> reasons = MainDBAdapter.getInstance(activity).getCancelReasons();
        List<ReasonHolder> reasonList = new ArrayList<>();
        for (ReasonHolder reason : reasons) {
            // While encourage1 is set, reasons whose type is in CANCEL_REASON_HIDE_ON_ENCOURAGE
            // are dropped, except that "NoClient" comes back once encourage2 is also set. Without
            // encourage1, "ClientCanceled" and "NoClient" are always removed.
            if (order.getStatus().isEncourage1()) {
                if (!Arrays.asList(MainConstants.CANCEL_REASON_HIDE_ON_ENCOURAGE).contains(reason.getType()) ||
                        (order.getStatus().isEncourage2() && "NoClient".contentEquals(reason.getType())))
                    reasonList.add(reason);
            } else {
                if (!"ClientCanceled".contentEquals(reason.getType()) &&
                        !"NoClient".contentEquals(reason.getType()))
                    reasonList.add(reason);
            }
        }
        return reasonList;
    }

    public List<ReasonHolder> getEncourageReasons() {
        return MainDBAdapter.getInstance(activity).getEncourageReasons();
    }

    public List<ReasonHolder> getCodeFailureReasons() {
        return MainDBAdapter.getInstance(activity).getCodeFailureReasons();
    }

    public long getTimeToArrive() {
        // Prior orders use their stored absolute arrival time. Others add the minutes to arrive to
        // the take time: a take time of 1,000,000 ms plus 7 minutes gives 1,000,000 + 420,000 =
        // 1,420,000.
        if (order.isPrior()) {
            return order.getArrivalTime();
        } else {
            return order.getTakeTime() + order.getTimeToArrive() * 60 * 1000L;
        }
    }

    /**
     * Two clocks are used. If isCurrent is true and encourage1 is set without encourage2, the wall
     * clock is compared with the arrival time. Otherwise elapsedRealtime is compared with the
     * encourage send time plus the repeat delay. For example, a send at 50,000, a delay of 60,000
     * and now at 80,000 leave 30,000. The result goes negative once the moment has passed.
     */
    public long getEncourageTimeLeft(boolean isCurrent) {
        long time, current;
        if (isCurrent && order.getStatus().isEncourage1() && !order.getStatus().isEncourage2()) {
            time = order.getArrivalTime();
            current = System.currentTimeMillis();
        } else {
            time = getEncourageDelay();
            current = SystemClock.elapsedRealtime();
        }
        return time - current;
    }

    private long getEncourageDelay() {
        return order.getEncourageSendTime() + Configs.getEncourageRepeatDelay();
    }

    private AddressHolder getAddress(LocationHolder location) {
        // A null location gives an empty AddressHolder with no lookup. Otherwise
        // Geocoder.getFromLocation blocks, so geocoding finishes on the calling thread before the
        // request is sent.
        return location != null ? new GeocodeHelper(location).getAddress(activity) : new AddressHolder();
    }
}
