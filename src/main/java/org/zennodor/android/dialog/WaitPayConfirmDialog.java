package org.zennodor.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.zennodor.R;

/**
 * Shown while the released order waits for its payment to be confirmed. It has no buttons: the
 * order screen dismisses it when the confirmation arrives.
 */
public class WaitPayConfirmDialog extends MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wait_pay_confirm, null);

            builder.setTitle(getDialogParams().getTitle());
            builder.setView(v);
        }

        return builder.create();
    }
}
