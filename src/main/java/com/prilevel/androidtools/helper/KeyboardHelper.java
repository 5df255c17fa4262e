package com.prilevel.androidtools.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard. A null context does nothing.
 */
public class KeyboardHelper {

    /**
     * Hides the keyboard of the view that has focus in activity.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView(), 0);
    }

    public static void hideKeyboard(Context context, View view) {
        hideKeyboard(context, view, 0);
    }

    /**
     * The flags are as in InputMethodManager.hideSoftInputFromWindow.
     */
    public static void hideKeyboard(Context context, View view, int flags) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (context != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
