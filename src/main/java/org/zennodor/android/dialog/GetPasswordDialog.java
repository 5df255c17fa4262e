/*
 * Collects a username and a phone number and sends them in a GetPasswordRequest, closing the
 * dialog once the answer succeeds. The username may be prefilled from the params tag, and focus
 * starts on whichever field still needs input. The Done key on the phone field and the positive
 * button both call onPositiveClick, which checks the username and phone locally before any
 * request. Without params the dialog closes itself in onStart.
 */
package org.zennodor.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.helper.ToastHelper;
import org.zennodor.http.answer.socketproxy.GetPasswordAnswer;
import org.zennodor.http.request.GetPasswordRequest;

public class GetPasswordDialog extends MainDialog {
    private EditText editUsername;
    private EditText editPhone;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_get_password, null);

            builder.setTitle(getDialogParams().getTitle());
            builder.setView(v);

            editUsername = v.findViewById(R.id.editUsername);
            editPhone = v.findViewById(R.id.editPhone);

            // Runs only after both fields are found, since setUpDialog uses them.
            setUpDialog(requireContext());

            builder.setPositiveButton(R.string.send, null);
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
                editPhone.clearFocus();
                KeyboardHelper.hideKeyboard(activity, editPhone);

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onPositiveClick(activity);
                } else {
                    dialog.dismiss();
                }
            });
        } else {
            dismissAllowingStateLoss();
        }
    }

    private void setUpDialog(Context context) {
        // The tag must be a String or the cast throws; a null tag leaves the field empty, since
        // setText treats null as empty text.
        editUsername.setText((String) getDialogParams().getTag());
        editUsername.setSelection(editUsername.length());

        editPhone.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onPositiveClick(context);
                return true;
            }

            return false;
        });

        // With a prefilled username, focus skips straight to the phone field.
        if (TextUtils.isEmpty(editUsername.getText())) {
            editUsername.requestFocus();
        } else {
            editPhone.requestFocus();
        }
    }

    private void onPositiveClick(Context context) {
        String username = editUsername.getText().toString();
        String phone = editPhone.getText().toString();

        // Only an empty username is refused; text made only of spaces is not empty and passes.
        if (username.isEmpty()) {
            ToastHelper.makeText(context, R.string.msg_enter_username, Toast.LENGTH_SHORT).show();
            return;
        }

        // Phone validity is decided by Functions.isValidPhoneNumber; a rejected number stops here
        // with a toast.
        if (!Functions.getInstance().isValidPhoneNumber(phone)) {
            ToastHelper.makeText(context, R.string.msg_wrong_phone_number, Toast.LENGTH_SHORT).show();
            return;
        }

        HttpHelper.getInstance()
                .call(context,
                        new GetPasswordRequest(context, username, phone),
                        new GetPasswordAnswer(context, holder -> dismiss()));
    }
}
