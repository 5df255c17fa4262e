package com.prilevel.androidtools.holder;

import com.prilevel.androidtools.interfaces.DIALOG_MODE;

/**
 * Parameters handed to a dialog. Subclasses add their fluent setters, which assign these fields
 * and return the subclass.
 */
public class DialogParamsHolder {
    protected DIALOG_MODE mode;
    protected OnDialogResult onDialogResult;

    public DIALOG_MODE getMode() {
        return mode;
    }

    public OnDialogResult getOnDialogResult() {
        return onDialogResult;
    }

    public interface OnDialogResult {
        void showResult(DIALOG_MODE mode, Object result);

        void cancel(DIALOG_MODE mode);
    }
}
