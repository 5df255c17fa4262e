/*
 * Dialog base that holds the DialogParamsHolder handed to it, from which subclasses read their
 * mode and result callback.
 */
package com.prilevel.androidtools.dialog;

import androidx.fragment.app.DialogFragment;

import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.interfaces.DIALOG_MODE;

/**
 * Base dialog built by DialogFragmentController, which hands it its parameters before showing.
 */
public class MainDialog extends DialogFragment {
    private DialogParamsHolder dialogParams;

    public DialogParamsHolder getDialogParams() {
        return dialogParams;
    }

    public void setDialogParams(DialogParamsHolder dialogParams) {
        this.dialogParams = dialogParams;
    }

    /**
     * Needs setDialogParams to have run first; with no parameters set, this throws
     * NullPointerException.
     */
    public DIALOG_MODE getMode() {
        return dialogParams.getMode();
    }
}
