/*
 * Lists the prior orders from the driver's order map that still have a new status, in getSorted
 * order. The driver reserves or confirms them through the OnSubmitClick callbacks that
 * OrdersPriorAdapter calls. The list is rebuilt inside the adapter's own list on onStart, on each
 * OrdersListProtocol answer while the listener is registered, and after a reservation answer. The
 * socket listener is added in onStart and removed in onStop, so pushed changes are applied only
 * while the fragment is started.
 */
package org.zennodor.android.fragment.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.prilevel.androidtools.ui.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.R;
import org.zennodor.android.adapter.OrdersPriorAdapter;
import org.zennodor.android.fragment.MainFragment;
import org.zennodor.android.helper.RecyclerViewBuilder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.interfaces.OnSubmitClick;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.answer.socketproxy.order.OrderReservationAnswer;
import org.zennodor.http.request.order.OrderReserveRequest;

/**
 * The prior orders in the driver's order list, refreshed on every orders-list push. An unreserved
 * order can be reserved; a reserved one is confirmed through the prior-order dialog.
 */
public class OrdersPriorFragment extends MainFragment implements OnSubmitClick {
    private OrdersPriorAdapter adapter;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDERS_PRIOR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_orders_prior, container, false);

        setTitle(R.string.frag_title_orders_prior);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A fresh empty list is created for each view. reloadOrders fills it in onStart, which
        // runs after this method.
        adapter = new OrdersPriorAdapter(new ArrayList<>(), this);

        RecyclerView list = view.findViewById(R.id.listView);
        new RecyclerViewBuilder().build(requireContext(), list, view.findViewById(R.id.viewEmpty), R.drawable.divider_orders, adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The key string and listener instance must match the ones removed in onStop.
        getSocketServerInterfaces().addOnAnswered("OrdersListProtocol", onOrdersListChanged);
        // Reloaded here so that changes pushed while the fragment was stopped are shown.
        reloadOrders();
    }

    @Override
    public void onStop() {
        getSocketServerInterfaces().removeOnAnswered("OrdersListProtocol", onOrdersListChanged);

        super.onStop();
    }

    /**
     * A row with a device id is reserved: the driver confirms it.
     */
    @Override
    public void onConfirmClick(OrderHolder order) {
        getControllerActivity().showPriorOrder(order.getId(), getChildFragmentManager());
    }

    /**
     * A row without a device id is free: the driver reserves it.
     */
    @Override
    public void onReserveClick(OrderHolder order) {
        // Progress stops through the status callback. The list reloads only in the answer
        // callback, and only while isActive holds.
        startProgress();

        Context context = requireContext();
        HttpHelper.getInstance().call(context,
                new OrderReserveRequest(context, order, true),
                new OrderReservationAnswer(context, holder -> {
                    if (isActive())
                        reloadOrders();
                }, status -> stopProgress()));
    }

    /**
     * Prior orders still waiting for a driver; accepted ones are the current order instead.
     */
    private void reloadOrders() {
        // Clears and refills the adapter's own list in place, keeping the order that getSorted
        // returns, then redraws everything.
        List<OrderHolder> items = adapter.getList();
        items.clear();
        for (OrderHolder order : getDriver().getOrders().getSorted()) {
            if (order.isPrior() && order.getStatus().isOrderNew())
                items.add(order);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Initialized with the fragment instance, before onStart runs, so the same object is added and
     * later removed.
     */
    private SocketClientInterfaces.OnSocketClientAnswered<?> onOrdersListChanged = new SocketClientInterfaces.OnSocketClientAnswered<Intent>() {
        @Override
        public void showResults(SocketClientInterfaces.Answer<Intent> answer) {
            if (isActive())
                reloadOrders();
        }

        // Background answers are ignored; only showResults reloads the list.
        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Intent> answer) {
        }
    };
}
