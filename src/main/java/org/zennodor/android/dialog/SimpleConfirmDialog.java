package org.zennodor.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A question with a positive and a negative button, both labelled by the dialog params. Either
 * button closes the dialog and passes its `which` to the params' listener.
 */
public class SimpleConfirmDialog extends MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            builder.setTitle(getDialogParams().getTitle());
            builder.setMessage(getDialogParams().getMessage());
            builder.setPositiveButton(getDialogParams().getPositiveResId(), getDialogParams().getOnClickListener());
            builder.setNegativeButton(getDialogParams().getNegativeResId(), getDialogParams().getOnClickListener());
        }

        return builder.create();
    }
}
