package org.zennodor.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.zennodor.R;
import org.zennodor.android.holder.DialogParamsHolder;

/**
 * Base of the app's dialogs. On its own it shows the title and message of its params with a close
 * button; DialogFragmentController uses it for a dialog class that cannot be built.
 */
public class MainDialog extends com.prilevel.androidtools.dialog.MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            builder.setTitle(getDialogParams().getTitle());
            builder.setMessage(getDialogParams().getMessage());
            builder.setNegativeButton(R.string.close, getDialogParams().getOnClickListener());
        }

        return builder.create();
    }

    public AlertDialog.Builder createDialog() {
        return new AlertDialog.Builder(requireContext());
    }

    @Override
    public DialogParamsHolder getDialogParams() {
        // Every app dialog is made with the app's params holder.
        return (DialogParamsHolder) super.getDialogParams();
    }

    @Override
    public AlertDialog getDialog() {
        return (AlertDialog) super.getDialog();
    }

    /**
     * Routes the shown dialog's buttons to the params' click listener, read at click time. Unlike
     * the builder's listeners, a click does not dismiss the dialog, so it must be called after the
     * dialog is shown (onStart).
     */
    public void setButtonOnClick() {
        AlertDialog dialog = getDialog();

        if (dialog != null) {
            setButtonOnClick(dialog, DialogInterface.BUTTON_POSITIVE);
            setButtonOnClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            setButtonOnClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    private void setButtonOnClick(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);

        if (button != null) {
            button.setOnClickListener(v -> {
                DialogParamsHolder dialogParams = getDialogParams();

                if (dialogParams != null && dialogParams.getOnClickListener() != null) {
                    dialogParams.getOnClickListener().onClick(dialog, which);
                }
            });
        }
    }
}
