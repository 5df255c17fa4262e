/*
 * Fills a new-order view from one OrderHelper's order: addresses, comment, attributes, duration,
 * distance, and price or multiplier. It also wires the accept and reject buttons. Accepting takes
 * the arrival minutes from trip data or from a SelectTimeDialog, then calls
 * OrderHelper.acceptOrder. Rejecting asks for confirmation and then calls hideOrder. Both paths
 * first cancel the ORDER_FORCE notification.
 */
package org.zennodor.android.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentManager;

import com.prilevel.androidtools.controller.NotificationController;

import java.util.Locale;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.StatusCodes;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.dialog.bottomsheet.SelectTimeDialog;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.answer.Answer;
import org.zennodor.ui.AddressesView;

public class OrderUIHelper {

    private final Functions functions = Functions.getInstance();
    private final NotificationController notificationController = NotificationController.getInstance();
    private OrderHelper  orderHelper;

    public OrderUIHelper(OrderHelper orderHelper) {
        this.orderHelper = orderHelper;
    }

    public void setUpOrderNew(Context context, View view,
                              FragmentManager fragmentManager,
                              Answer.OnComplete onAccepted,
                              Answer.OnComplete onComplete
    ) {
        OrderHolder order = orderHelper.getOrder();
        setUpAddressAndComment(view);
        functions.setAttributes(context, view.findViewById(R.id.listAttributes), order);

        TextView textDuration = view.findViewById(R.id.textDuration);
        // Without trip data the duration shows the unknown template instead of a minute count.
        textDuration.setText(order.getTripData() == null ?
                context.getString(R.string.template_duration_unknown) :
                context.getString(R.string.template_duration_in_minutes, functions.getMinutes(order.getTripData().getDuration())));

        TextView textDistance = view.findViewById(R.id.textDistance);
        // Trip distance is divided by 1000.0 for the template, so 2350 becomes 2.35.
        textDistance.setText(context.getString(R.string.template_distance, order.getTripDistance() / 1000.0));
        TextView textPriceOrMultiplier;
        // Exactly one of the price and multiplier views is made visible here. A positive
        // approximate price shows the price. A zero or negative price shows the multiplier with
        // two decimals, so 1.5 becomes "x 1.50".
        if (order.getApproximatePrice() > 0) {
            textPriceOrMultiplier = view.findViewById(R.id.textPrice);
            textPriceOrMultiplier.setText(functions.getPrice(order.getApproximatePrice()));
        } else {
            textPriceOrMultiplier = view.findViewById(R.id.textMultiplier);
            textPriceOrMultiplier.setText(String.format(Locale.ENGLISH, "x %.2f", order.getMultiplier()));
        }
        textPriceOrMultiplier.setVisibility(View.VISIBLE);
        // Penalty orders tint both the distance text and its compound drawables blue.
        if (order.isPenalty()) {
            int color = context.getColor(R.color.blue);
            textDistance.setTextColor(color);
            TextViewCompat.setCompoundDrawableTintList(textDistance, ColorStateList.valueOf(color));
        }

        View btnSubmit = view.findViewById(R.id.btnSubmit);
        // The button stays enabled until an answer arrives, so it is only disabled inside the
        // answer callback.
        btnSubmit.setOnClickListener(v -> {
            acceptOrder(order, fragmentManager, status -> {
                // The button is disabled after any answer. NO_ERROR or a critical status goes to
                // onAccepted, which may be null. Any other answer goes to onComplete, which must
                // not be null.
                btnSubmit.setEnabled(false);
                if (status == StatusCodes.NO_ERROR || functions.isCriticalStatus(status)) {
                    if (onAccepted != null) onAccepted.onComplete(status);
                } else {
                    onComplete.onComplete(status);
                }
            });
        });

        View btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> {
            // The force notification is removed as soon as reject is tapped, even if the dialog is
            // then closed.
            notificationController.cancel(EnumConstants.NOTIFICATION_CHANNEL.ORDER_FORCE.getId());
            DialogFragmentController dialogFragmentController = DialogFragmentController.make(
                    new DialogParamsHolder()
                            .setMode(EnumConstants.DIALOG_MODE.SIMPLE_CONFIRM)
                            .setTitle(context.getString(R.string.title_confirm))
                            .setMessage(context.getString(R.string.msg_order_reject))
                            .setPositiveResId(R.string.reject)
                            .setNegativeResId(R.string.close)
                            .setOnClickListener((dialog, which) -> {
                                // Only the positive button hides the order; the close button just
                                // dismisses the dialog. onComplete is passed to hideOrder, which
                                // runs it after clearing the reserved order id.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    orderHelper.hideOrder(onComplete);
                                }
                            }), fragmentManager);
            dialogFragmentController.show();
        });
    }

    /**
     * Requires the view to contain layoutAddressFromTo and textComment. Destination visibility
     * follows isAddressToVisible, and the comment is hidden when it is null or empty.
     */
    public void setUpAddressAndComment(View view) {
        OrderHolder order = orderHelper.getOrder();
        AddressesView addressesView = view.findViewById(R.id.layoutAddressFromTo);
        addressesView.setAddressFrom(order.getAddressFrom());
        addressesView.setAddressTo(order.getAddressTo());
        addressesView.setAddressToVisibility(orderHelper.isAddressToVisible());

        TextView textComment = view.findViewById(R.id.textComment);
        textComment.setText(order.getComments());
        textComment.setVisibility(TextUtils.isEmpty(textComment.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * The force notification is cancelled again here, so accepting clears it even when reject was
     * never tapped.
     */
    private void acceptOrder(OrderHolder order, FragmentManager fragmentManager, Answer.OnComplete onComplete) {
        notificationController.cancel(EnumConstants.NOTIFICATION_CHANNEL.ORDER_FORCE.getId());
        if (order.getTripData() == null) {
            // The dialog's chosen integer becomes the arrival time passed to acceptOrder.
            SelectTimeDialog selectTimeDialog = new SelectTimeDialog(i -> {
                orderHelper.acceptOrder(i, onComplete);
            });
            selectTimeDialog.show(fragmentManager, "SelectTime");
        } else {
            // The trip duration is divided by 60 and rounded up, so 61 becomes 1.0167 and then 2,
            // and any partial minute counts as a full one.
            orderHelper.acceptOrder((int) Math.ceil(order.getTripData().getDuration() / 60F), onComplete);
        }
    }
}
