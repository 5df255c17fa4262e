package org.zennodor.android.dialog.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zennodor.R;
import org.zennodor.android.holder.order.OrderHolder;

/**
 * More actions for the order in progress: cancel the order, which is handed to the caller.
 */
public class OrderMoreDialog extends MainBottomSheetDialog {
    private OrderHolder order;
    private Runnable onCancelOrder;

    public OrderMoreDialog(OrderHolder order, Runnable onCancelOrder) {
        this.order = order;
        this.onCancelOrder = onCancelOrder;
    }

    /**
     * Used when the system recreates the sheet; without an order it closes in onStart.
     */
    public OrderMoreDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflateList(inflater, container, R.string.title_order_actions);

        if (order != null) {
            addItem(layout, getString(R.string.text_cancel_order), v -> onCancelOrder.run());
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (order == null) {
            dismiss();
        }
    }
}
