/*
 * Shows one dialog fragment under the tag "dialog". The constructor begins a transaction and
 * queues removal of any fragment already under that tag. show asks the subclass for a dialog by
 * mode and shows it on that same transaction, so the removal and the add are committed together.
 * build creates a MainDialog by reflection and falls back to the subclass's default dialog.
 */
package com.prilevel.androidtools.controller;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prilevel.androidtools.dialog.MainDialog;
import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.interfaces.DIALOG_MODE;

public abstract class DialogFragmentController {
    private FragmentTransaction fragmentTransaction;
    private DialogParamsHolder dialogParams;

    protected DialogFragmentController(DialogParamsHolder dialogParams, FragmentManager manager) {
        fragmentTransaction = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        this.dialogParams = dialogParams;
    }

    public DialogFragment show() {
        DialogFragment dialog = getDialog(dialogParams.getMode(), dialogParams);
        if(dialog != null) {
            // DialogFragment.show adds and commits the transaction; when no dialog is returned,
            // the queued removal is never committed and any old dialog stays.
            dialog.show(fragmentTransaction, "dialog");
        }
        return dialog;
    }

    protected MainDialog build(Class<?> classType, DialogParamsHolder dialogParams) {
        try {
            // Reflection needs an accessible no-argument constructor; otherwise the catch returns
            // the subclass fallback, which does not receive these params.
            MainDialog dialog = (MainDialog)classType.newInstance();
            dialog.setDialogParams(dialogParams);
            return dialog;
        } catch (InstantiationException | IllegalAccessException e) {
            return getMainDialog();
        }
    }

    protected abstract DialogFragment getDialog(DIALOG_MODE mode, DialogParamsHolder dialogParams);

    protected abstract MainDialog getMainDialog();
}
