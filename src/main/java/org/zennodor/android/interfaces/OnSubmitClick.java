package org.zennodor.android.interfaces;

import org.zennodor.android.holder.order.OrderHolder;

/**
 * Row buttons of the prior orders list.
 */
public interface OnSubmitClick {
    void onConfirmClick(OrderHolder order);

    void onReserveClick(OrderHolder order);
}
