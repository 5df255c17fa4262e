/*
 * Shows a read-only summary of the order from the dialog params: distance, still time, full price
 * and the price left to pay. Labels and values are filled once in onCreateDialog, and the close
 * button uses the listener held in the params.
 */
package org.zennodor.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.holder.order.OrderHolder;

public class TripInfoDialog extends MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_trip_info, null);

            OrderHolder order = getDialogParams().getOrder();
            Functions functions = Functions.getInstance();

            builder.setTitle(getDialogParams().getTitle());
            builder.setView(v);

            TextView textDurationLabel = v.findViewById(R.id.textDurationLabel);
            // The duration label depends on the order's car type, chosen by getStillTimeResId.
            textDurationLabel.setText(getStillTimeResId(order));

            TextView textDistance = v.findViewById(R.id.textDistance);
            // The distance is divided by 1000 as a double, so 2500 goes into the template as 2.5.
            textDistance.setText(getString(R.string.template_distance, order.getDrivingDistance() / 1000d));

            TextView textDuration = v.findViewById(R.id.textDuration);
            // The still time is narrowed to int before it is formatted as minutes.
            textDuration.setText(getString(R.string.template_minutes, functions.formatMinutes((int) order.getDrivingStillTime())));

            TextView textPrice = v.findViewById(R.id.textPrice);
            textPrice.setText(functions.formatPrice(order.getPrice()));

            TextView textPayCash = v.findViewById(R.id.textPayCash);
            // getPriceLeft fills the cash field, while textPrice above shows the full getPrice
            // value.
            textPayCash.setText(functions.formatPrice(order.getPriceLeft()));

            builder.setPositiveButton(R.string.close, getDialogParams().getOnClickListener());
        }

        return builder.create();
    }

    @StringRes
    private int getStillTimeResId(OrderHolder order) {
        // Non-taxi car types get their own still-time label; every other type uses the default
        // one.
        if (order.getCarType().isNonTaxi()) {
            return R.string.text_still_time_non_taxi;
        } else {
            return R.string.text_still_time;
        }
    }
}
