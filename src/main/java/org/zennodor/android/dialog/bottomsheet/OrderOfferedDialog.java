/*
 * Bottom sheet for a newly offered order, filled by OrderUIHelper from the OrderHelper given to
 * the constructor. While the sheet is started, it listens for "OrdersListProtocol" answers and
 * dismisses itself once the driver's order map no longer holds this order's id. The listener is
 * added in onStart and removed in onStop. Both UI callbacks passed to setUpOrderNew also dismiss.
 */
package org.zennodor.android.dialog.bottomsheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.zennodor.R;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.helper.OrderHelper;
import org.zennodor.android.helper.OrderUIHelper;

public class OrderOfferedDialog extends MainBottomSheetDialog {
    private OrderHelper orderHelper;
    private final Object[] lock = new Object[0];

    /**
     * Only showResults acts; the background callback is left empty.
     */
    private final SocketClientInterfaces.OnSocketClientAnswered<?> onOrdersListChanged = new SocketClientInterfaces.OnSocketClientAnswered<Intent>() {
        @Override
        public void showResults(SocketClientInterfaces.Answer<Intent> result) {
            synchronized (lock) {
                // A null lookup for the order id means the order left the driver's list, so the
                // offer is closed.
                if (StaticVariables.getDriver().getOrders().get(orderHelper.getOrder().getId()) == null) {
                    dismiss();
                }
            }
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Intent> result) {

        }
    };

    public OrderOfferedDialog(OrderHelper orderHelper) {
        this.orderHelper = orderHelper;
    }

    /**
     * Leaves orderHelper null, so onCreateView leaves the layout unfilled and onStart dismisses
     * the sheet.
     */
    public OrderOfferedDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.dialog_order_offered, container, false);

        if (orderHelper != null) {
            setUpDialog(layout, layout.getContext(), orderHelper);
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (orderHelper == null) {
            dismiss();
            return;
        }

        // The same listener instance must be passed to removeOnAnswered in onStop, so it is kept
        // in a final field.
        orderHelper.getInterfaces().addOnAnswered("OrdersListProtocol", onOrdersListChanged);
    }

    @Override
    public void onStop() {
        if (orderHelper != null) {
            orderHelper.getInterfaces().removeOnAnswered("OrdersListProtocol", onOrdersListChanged);
        }

        super.onStop();
    }

    private void setUpDialog(View layout, Context context, OrderHelper orderHelper) {
        new OrderUIHelper(orderHelper).setUpOrderNew(context,
                layout,
                getParentFragmentManager(),
                status -> dismiss(),
                status -> dismiss()
        );
    }
}
