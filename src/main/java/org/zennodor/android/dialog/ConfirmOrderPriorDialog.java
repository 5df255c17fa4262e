/*
 * Asks the driver to confirm taking a new order. Building the dialog reserves the order's id in
 * StaticVariables. Confirming sends an accept request, closing sends a hide request, and
 * cancelling only drops the reservation. In this code the reservation is cleared by closing and by
 * cancelling, not by accepting.
 */
package org.zennodor.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilevel.androidtools.network.HttpHelper;

import org.zennodor.R;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.helper.ToastHelper;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.http.answer.socketproxy.order.OrderAcceptAnswer;
import org.zennodor.http.answer.socketproxy.order.OrderHideAnswer;
import org.zennodor.http.request.order.OrderAcceptRequest;
import org.zennodor.http.request.order.OrderHideRequest;

public class ConfirmOrderPriorDialog extends MainDialog
{
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialog = createDialog();

        if (getDialogParams() != null) {
            OrderHolder order = getDialogParams().getOrder();

            // The order is reserved as soon as the dialog is built, before the driver answers.
            StaticVariables.setOrderIdReserved(order.getId());

            dialog.setTitle(getDialogParams().getTitle());
            dialog.setMessage(getDialogParams().getMessage());

            Context context = requireContext();

            dialog.setPositiveButton(R.string.confirm, (dialogInterface, which) -> acceptOrder(context, order));
            dialog.setNegativeButton(R.string.close, (dialogInterface, which) -> hideOrder(context, order));
        }

        return dialog.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        // Closed with the back key or a touch outside: the reservation is released too.
        StaticVariables.setOrderIdReserved(null);
    }

    public void acceptOrder(Context context, OrderHolder order) {
        // The order may have changed status while the dialog was open, so only a still-new order
        // is accepted.
        if (order.getStatus().isOrderNew()) {
            order.setTakeTime(System.currentTimeMillis());
            // Whole minutes until the planned arrival, truncated: 45.5 minutes away gives 45, and
            // a past arrival time gives a negative value.
            order.setTimeToArrive((int) ((order.getArrivalTime() - System.currentTimeMillis()) / 60000));

            HttpHelper.getInstance().call(context, new OrderAcceptRequest(context, order), new OrderAcceptAnswer(context));
        } else {
            ToastHelper.makeText(context, R.string.error_order_not_exists, Toast.LENGTH_LONG).show();
        }
    }

    private void hideOrder(Context context, OrderHolder order) {
        // The hide request goes out only for a new order bound to this driver's device; the
        // reservation is released either way.
        if (order.getStatus().isOrderNew() && order.getDeviceId().equals(StaticVariables.getDriver().getDeviceId())) {
            HttpHelper.getInstance().call(context, new OrderHideRequest(context, order.getId()), new OrderHideAnswer(context));
        }

        StaticVariables.setOrderIdReserved(null);
    }
}
