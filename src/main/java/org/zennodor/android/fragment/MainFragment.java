/*
 * Base for the app's fragments that narrows the library's activity and TCP client to app types and
 * forwards driver, current-order and socket-interface access to ControllerActivity. The location
 * comes from the bound TaksiService when the hosting service activity has one, and null otherwise.
 * getDashboards wraps the caller's completion callback so progress is stopped first.
 */
package org.zennodor.android.fragment;

import android.content.Context;

import com.prilevel.androidtools.controller.NotificationController;
import com.prilevel.androidtools.interfaces.ServiceActivity;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.TCPClient;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.services.TaksiService;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;
import org.zennodor.http.holder.DashboardsData;

public abstract class MainFragment extends com.prilevel.androidtools.fragment.MainFragment {
    protected final Functions functions = Functions.getInstance();
    protected final NotificationController notificationController = NotificationController.getInstance();

    @Override
    public ControllerActivity<?> getControllerActivity() {
        // Casts without a check, so a host activity of another type throws ClassCastException.
        return (ControllerActivity<?>) super.getControllerActivity();
    }

    public SocketClientInterfaces<String> getSocketServerInterfaces() {
        return getControllerActivity().getSocketClientInterfaces();
    }

    public DriverHolder getDriver() {
        return getControllerActivity().getDriver();
    }

    @Override
    public TCPClient getTcpClient() {
        return (TCPClient) super.getTcpClient();
    }

    /**
     * Returns null when there is no service activity or it has no service yet; callers must handle
     * that.
     */
    public LocationHolder getLocation() {
        TaksiService taksiService = getService();
        if (taksiService != null) {
            return taksiService.getLocation();
        }

        return null;
    }

    protected TaksiService getService() {
        ServiceActivity activity = getServiceActivity();
        if (activity != null) {
            return (TaksiService) activity.getService();
        }

        return null;
    }

    protected OrderHolder getCurrentOrder() {
        return getControllerActivity().getCurrentOrder();
    }

    protected void setCurrentOrder(OrderHolder order) {
        getControllerActivity().setCurrentOrder(order);
    }

    /**
     * The wrapper calls stopProgress before the caller's completion, which may be null, and the
     * default animation duration resource is passed as the last argument.
     */
    protected void getDashboards(Context context, Answer.OnSuccess<BasicAnswerHolder<ContentHolder<DashboardsData>>> success, Answer.OnComplete complete) {
        functions.getDashboards(context, getSocketServerInterfaces(), success,
                status -> {
                    stopProgress();

                    if (complete != null) {
                        complete.onComplete(status);
                    }
                }, getResources().getInteger(R.integer.animation_default));
    }

    /**
     * Same as the three-argument form with no completion callback, so only progress is stopped.
     */
    protected void getDashboards(Context context, Answer.OnSuccess<BasicAnswerHolder<ContentHolder<DashboardsData>>> success) {
        getDashboards(context, success, null);
    }
}
