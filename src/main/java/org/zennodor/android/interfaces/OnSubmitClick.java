package org.zennodor.android.interfaces;

import org.zennodor.android.holder.order.OrderHolder;

/**
 * Row buttons of the prior orders list.
 */
public interface OnSubmitClick {
    void onSubmit2Click(OrderHolder order);

    void onSubmit3Click(OrderHolder order);
}
