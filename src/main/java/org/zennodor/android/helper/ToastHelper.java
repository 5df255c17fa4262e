package org.zennodor.android.helper;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Makes toasts that replace the one shown before, so quick repeats do not queue up.
 */
public class ToastHelper {
    private static Toast toast;

    public static synchronized Toast makeText(Context context, CharSequence text, int duration) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, text, duration);

        return toast;
    }

    public static Toast makeText(Context context, @StringRes int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }
}
