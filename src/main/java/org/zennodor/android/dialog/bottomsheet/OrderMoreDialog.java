package org.zennodor.android.dialog.bottomsheet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zennodor.R;
import org.zennodor.android.holder.order.OrderHolder;

/**
 * More actions for the order in progress: call the client (when the order has a phone) and cancel
 * the order, which is handed to the caller.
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
            String phone = order.getPhone();

            if (!TextUtils.isEmpty(phone)) {
                // The dialer opens with the number filled in; no call permission is needed.
                addItem(layout, getString(R.string.text_call_client),
                        v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))));
            }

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
