/*
 * Shows one order from the driver's order map, looked up by the id in the fragment arguments, and
 * fills the shared order_info views through the static setUpOrder. onViewCreated toggles between
 * the empty view and the order views so that exactly one of them is visible, and it fills the
 * order views only when an order was found. setUpOrder needs only a context, a root view and an
 * OrderHolder, so another fragment can reuse it on its own layout.
 */
package org.zennodor.android.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilevel.androidtools.holder.DateTimeHolder;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.fragment.MainFragment;
import org.zennodor.android.holder.AddressHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.constants.MainConstants;
import org.zennodor.ui.AddressesView;

/**
 * Details of one of the driver's orders, found by the "current_order_id" argument. An id that is
 * not in the driver's order list shows the not-found text.
 */
public class OrderFragment extends MainFragment {

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_order, container, false);

        setTitle(R.string.frag_title_order);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Missing arguments leave orderId null; that null is still passed to the lookup below.
        String orderId = getArguments() != null ? getArguments().getString(MainConstants.KEY_CURRENT_ORDER_ID) : null;
        OrderHolder order = getDriver().getOrders().get(orderId);

        // Both visibilities are set on every call, so whichever view was not chosen is always
        // hidden.
        view.findViewById(R.id.viewEmpty).setVisibility(order == null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.viewOrderInfo).setVisibility(order == null ? View.GONE : View.VISIBLE);

        if (order != null)
            setUpOrder(requireContext(), view, order);
    }

    /**
     * Fills the views of the order_info layout; OrderHistoryFragment shows a past order with it
     * too. The price is the metered one, or the estimate while there is none.
     */
    static void setUpOrder(Context context, View view, OrderHolder order) {
        Functions functions = Functions.getInstance();

        AddressesView addressesView = view.findViewById(R.id.layoutAddressFromTo);
        AddressHolder addressTo = order.getAddressTo();
        addressesView.setAddressFrom(order.getAddressFrom());
        // The destination is set only when it is non-null, but its visibility is decided
        // separately. An AddressHolder without an address is set and then hidden.
        if (addressTo != null)
            addressesView.setAddressTo(addressTo);
        addressesView.setAddressToVisibility(addressTo != null && addressTo.hasAddress());

        // DateTimeHolder splits the arrival time into separate date and time strings.
        DateTimeHolder dateTime = new DateTimeHolder(order.getArrivalTime());
        ((TextView) view.findViewById(R.id.textDate)).setText(dateTime.getDateString());
        ((TextView) view.findViewById(R.id.textTime)).setText(dateTime.getTimeString());

        TextView textComment = view.findViewById(R.id.textComment);
        textComment.setText(order.getComments());
        // The comment view is hidden when comments are null or empty, so no blank row remains.
        textComment.setVisibility(TextUtils.isEmpty(order.getComments()) ? View.GONE : View.VISIBLE);

        functions.setAttributes(context, view.findViewById(R.id.listAttributes), order);

        // Example: with price 0 and estimate 350, the view shows 350. With price 420, it shows 420
        // whatever the estimate is. A negative price also falls back to the estimate.
        double price = order.getPrice() > 0 ? order.getPrice() : order.getApproximatePrice();
        ((TextView) view.findViewById(R.id.textPrice)).setText(functions.formatPrice(price));
    }
}
