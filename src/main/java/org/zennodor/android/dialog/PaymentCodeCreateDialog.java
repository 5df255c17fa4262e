/*
 * Lets the user pick a credit amount, either one of four presets or a custom value, and requests a
 * payment code for it. The radio listener keeps creditsAmount and the custom field's visibility in
 * step. The button listener, set on the params during onCreateDialog, checks the amount against
 * the configured bounds before sending a PaymentCodeCreateRequest, and the answer's data goes to
 * the caller's result handler. The keyboard is handled throughout so that it appears only while
 * the custom field is shown.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilevel.androidtools.helper.KeyboardHelper;
import com.prilevel.androidtools.network.HttpHelper;

import org.zennodor.Configs;
import org.zennodor.ErrorMessages;
import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.StatusCodes;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.http.answer.PaymentCodeCreateAnswer;
import org.zennodor.http.request.PaymentCodeCreateRequest;

public class PaymentCodeCreateDialog extends MainDialog {
    private TextView editCreditValueCustom;
    /**
     * Mirrors the custom field's visibility; the typed value is read on a positive click only when
     * this is true.
     */
    private boolean isCreditValueCustom = false;

    /**
     * Stays 0 until a radio is checked and is reset to 0 when the custom option is picked, so a
     * value must be chosen or typed.
     */
    private int creditsAmount = 0;

    /**
     * Both bounds are read from Configs once, when the dialog object is created.
     */
    private int driverPaymentAmountMin = Configs.getDriverPaymentAmountMin();
    private int driverPaymentAmountMax = Configs.getDriverPaymentAmountMax();

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = (group, checkedId) -> {
        if (checkedId == R.id.radio5Credits) {
            setUpCreditValueCustom(false);
            creditsAmount = 5;
        } else if (checkedId == R.id.radio10Credits) {
            setUpCreditValueCustom(false);
            creditsAmount = 10;
        } else if (checkedId == R.id.radio15Credits) {
            setUpCreditValueCustom(false);
            creditsAmount = 15;
        } else if (checkedId == R.id.radio20Credits) {
            setUpCreditValueCustom(false);
            creditsAmount = 20;
        } else if (checkedId == R.id.radioCustomCredits) {
            creditsAmount = 0;
            setUpCreditValueCustom(true);
        }
    };

    private DialogInterface.OnClickListener btnOnClickListener = (dialog, which) -> {
        KeyboardHelper.hideKeyboard(requireContext(), editCreditValueCustom, 0);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (isCreditValueCustom) {
                creditsAmount = Functions.getInstance()
                        .toInt(editCreditValueCustom.getText().toString(), 0);
            }

            // Both bounds are inclusive, so an amount equal to min or max is sent. With no option
            // picked the amount is still 0 and is refused unless the minimum is 0 or below.
            if ((creditsAmount < driverPaymentAmountMin) || (creditsAmount > driverPaymentAmountMax)) {
                String message = ErrorMessages.getErrorMessage(getContext(), StatusCodes.WRONG_AMOUNT);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                sendRequest();
            }
        }

        // Runs for every button and outcome, so the dialog closes even after an out-of-range toast
        // and while the request is still in flight.
        dialog.dismiss();
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        DialogParamsHolder dialogParams = getDialogParams();
        if (dialogParams != null) {
            dialogParams.setOnClickListener(btnOnClickListener);

            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_payment_code_create, null);
            builder.setTitle(dialogParams.getTitle());
            builder.setView(v);

            setUpDialog(v);

            builder.setPositiveButton(dialogParams.getPositiveResId(), null);
            builder.setNegativeButton(dialogParams.getNegativeResId(), null);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        // Soft input is set to stay hidden before super.onStart shows the dialog, so no keyboard
        // appears on opening.
        Window window = requireDialog().getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        super.onStart();

        setButtonOnClick();
    }

    @Override
    public void onStop() {
        // Hides the keyboard when the dialog stops, so it does not stay on screen once the custom
        // field is gone.
        KeyboardHelper.hideKeyboard(requireContext(), editCreditValueCustom, 0);
        super.onStop();
    }

    private void sendRequest() {
        final Context context = requireContext();

        HttpHelper.getInstance()
                .call(context,
                        new PaymentCodeCreateRequest(context, creditsAmount),
                        new PaymentCodeCreateAnswer(context, holder -> getDialogParams().getOnDialogResult()
                                .showResult(getMode(), holder.getData())));
    }

    private void setUpDialog(View view) {
        editCreditValueCustom = view.findViewById(R.id.editCreditValue);

        RadioGroup radioAddCredits = view.findViewById(R.id.radioAddCredits);
        radioAddCredits.setOnCheckedChangeListener(onCheckedChangeListener);

        // The dialog starts with the custom field hidden and isCreditValueCustom false until the
        // custom radio is chosen.
        setUpCreditValueCustom(false);
    }

    private void setUpCreditValueCustom(boolean showCustomAmount) {
        if (showCustomAmount) {
            editCreditValueCustom.setVisibility(View.VISIBLE);
            editCreditValueCustom.requestFocus();
            KeyboardHelper.showKeyboard(requireContext(), editCreditValueCustom);
        } else {
            // The keyboard is hidden while the field still has focus, then focus is cleared and
            // the field is removed from the layout.
            KeyboardHelper.hideKeyboard(requireContext(), editCreditValueCustom, 0);
            editCreditValueCustom.clearFocus();
            editCreditValueCustom.setVisibility(View.GONE);
        }

        isCreditValueCustom = showCustomAmount;
    }
}
