/*
 * Asks for a coupon code for the order taken from the dialog params and confirms it with a
 * CouponConfirmRequest. The keyboard's Done action and the positive button both lead to
 * onPositiveClick, which refuses codes shorter than six characters before sending. A successful
 * answer reports the result and closes the dialog, while the second callback empties the field for
 * another try. Without params the dialog closes itself in onStart.
 */
package org.zennodor.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.helper.KeyboardHelper;
import com.prilevel.androidtools.network.HttpHelper;

import org.zennodor.R;
import org.zennodor.android.helper.ToastHelper;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.http.answer.socketproxy.BasicOrderAnswer;
import org.zennodor.http.request.CouponConfirmRequest;

public class EnterCouponDialog extends MainDialog {
    private EditText editText;
    private OrderHolder order;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            final Context context = requireContext();

            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_enter_coupon, null);

            builder.setTitle(getDialogParams().getTitle());
            builder.setView(v);

            editText = v.findViewById(R.id.editText);
            // The lambda reads the order field when Done is pressed, so assigning order a few
            // lines later is still in time.
            editText.setOnEditorActionListener((textView, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onPositiveClick(context, order);
                    return true;
                }

                return false;
            });

            order = getDialogParams().getOrder();

            builder.setPositiveButton(R.string.confirm, null);
            builder.setNegativeButton(R.string.close, null);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialogParams() != null) {
            FragmentActivity activity = requireActivity();

            setButtonOnClick();
            getDialogParams().setOnClickListener((dialog, which) -> {
                // Focus is cleared and the keyboard hidden for either button, before the positive
                // one starts the request.
                editText.clearFocus();
                KeyboardHelper.hideKeyboard(activity, editText);

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onPositiveClick(activity, order);
                } else {
                    dialog.dismiss();
                }
            });
        } else {
            // No params means no order or title, so the empty dialog is closed at once; allowing
            // state loss lets this happen even after the state is saved.
            dismissAllowingStateLoss();
        }
    }

    private void onPositiveClick(Context context, OrderHolder order){
        // Counts the characters of the raw text, so "12345" (five) is refused with a toast and no
        // request is sent, while any six characters pass.
        if (editText.length() < 6) {
            ToastHelper.makeText(context, R.string.msg_coupon_too_short, Toast.LENGTH_SHORT).show();
            return;
        }

        HttpHelper.getInstance()
                .call(context,
                        new CouponConfirmRequest(context, order.getId(), editText.getText().toString()),
                        new BasicOrderAnswer(context, holder -> {
                            getDialogParams().getOnDialogResult().showResult(getMode(), null);
                            dismiss();
                        }, () -> {
                            // Clearing the code and refocusing the field keeps the dialog open for
                            // a new attempt.
                            editText.setText(null);
                            editText.requestFocus();
                        }));
    }
}
