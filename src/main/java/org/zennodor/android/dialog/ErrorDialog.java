package org.zennodor.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.zennodor.R;

/**
 * An error with its title and message. The OK button closes the dialog and then runs the listener
 * of the dialog params, if any.
 */
public class ErrorDialog extends MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getDialogParams().getTitle());
            // The message may be a Spanned (HTML from ErrorMessages).
            builder.setMessage(getDialogParams().getMessage());
            builder.setPositiveButton(R.string.ok, getDialogParams().getOnClickListener());
        }

        return builder.create();
    }
}
