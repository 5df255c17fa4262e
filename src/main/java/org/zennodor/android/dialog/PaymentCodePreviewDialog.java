/*
 * Shows the code of a PaymentData object passed as the params tag, together with the params' title
 * and message and a single negative button.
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

import org.zennodor.R;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.http.holder.PaymentData;

public class PaymentCodePreviewDialog extends MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        DialogParamsHolder dialogParams = getDialogParams();
        // Without a tag there is no code to show; onStart then closes the dialog.
        if (dialogParams != null && dialogParams.getTag() != null) {
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_payment_code_preview, null);
            builder.setTitle(dialogParams.getTitle());
            builder.setMessage(dialogParams.getMessage());
            builder.setView(v);

            setUpDialog(v, dialogParams);

            // There is no positive button: the dialog only displays the code and is closed with
            // the negative one.
            builder.setNegativeButton(dialogParams.getNegativeResId(), null);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without params or a tag there is no code to show, so the dialog closes itself.
        if (getDialogParams() == null || getDialogParams().getTag() == null) {
            dismissAllowingStateLoss();
        }
    }

    private void setUpDialog(View view, DialogParamsHolder dialogParams) {
        TextView textView = view.findViewById(R.id.textView);

        // The tag must be a PaymentData or the cast throws; its code is the only value written
        // into the layout.
        PaymentData paymentData = (PaymentData) dialogParams.getTag();
        textView.setText(paymentData.getCode());
    }
}
