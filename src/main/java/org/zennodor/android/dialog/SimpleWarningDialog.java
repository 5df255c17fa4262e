/*
 * Builds an info-icon alert from the params' title and message with one OK button.
 */
package org.zennodor.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.zennodor.R;

/**
 * A notice with its title and message and a single OK button that closes it.
 */
public class SimpleWarningDialog extends MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        // Without params no icon, text or button is set, and the dialog shows nothing.
        if (getDialogParams() != null) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(getDialogParams().getTitle());
            builder.setMessage(getDialogParams().getMessage());
            // The params' listener, if set, receives BUTTON_POSITIVE; the button dismisses the
            // dialog either way.
            builder.setPositiveButton(R.string.ok, getDialogParams().getOnClickListener());
        }

        return builder.create();
    }
}
