/*
 * Lets the user edit four taximeter prices of a TaximeterHolder passed in as the dialog's initial
 * value, then saves them to the server. onCreateDialog fills each field from the holder and gives
 * it a PriceTextWatcher that flags any value not above zero while the user types. onStart wires
 * the shared click listener. A positive click rechecks all four fields, copies them into the same
 * holder and sends a TaximeterUpdateRequest; on success it reports the result and closes. Without
 * dialog params the dialog is built empty and none of this setup runs.
 */
package org.zennodor.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilevel.androidtools.helper.KeyboardHelper;
import com.prilevel.androidtools.network.HttpHelper;

import java.util.Locale;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.holder.TaximeterHolder;
import org.zennodor.http.answer.socketproxy.TaximeterChangeAnswer;
import org.zennodor.http.request.TaximeterUpdateRequest;

public class EditTaximeterDialog extends MainDialog {
    private TaximeterHolder taximeter;
    private EditText editBoardingPrice;
    private EditText editPrice;
    private EditText editExtPrice;
    private EditText editStillPrice;

    /**
     * Hides the keyboard for every price field, since any of them may hold focus. The positive
     * branch does not dismiss: the dialog closes only from the request's success callback, so a
     * failed check leaves it open with the error shown.
     */
    private DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
        KeyboardHelper.hideKeyboard(getActivity(), editBoardingPrice);
        KeyboardHelper.hideKeyboard(getActivity(), editPrice);
        KeyboardHelper.hideKeyboard(getActivity(), editExtPrice);
        KeyboardHelper.hideKeyboard(getActivity(), editStillPrice);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            onPositiveClick();
        } else {
            dialog.dismiss();
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_taximeter, null);

            builder.setTitle(getDialogParams().getTitle());
            builder.setView(v);

            // The cast keeps the caller's object, so fillTaximeter later writes the edited prices
            // into that same holder.
            taximeter = (TaximeterHolder) getDialogParams().getInitValue();
            setUpDialog(v);

            // The buttons get no listener here; onStart hands onClickListener to the dialog params
            // instead.
            builder.setPositiveButton(R.string.save, null);
            builder.setNegativeButton(R.string.close, null);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialogParams() != null) {
            setButtonOnClick();
            getDialogParams().setOnClickListener(onClickListener);
        }
    }

    private void setUpDialog(View view) {
        editBoardingPrice   = view.findViewById(R.id.editBoardingPrice);
        editPrice           = view.findViewById(R.id.editPrice);
        editExtPrice        = view.findViewById(R.id.editExtPrice);
        editStillPrice      = view.findViewById(R.id.editStillPrice);

        // Watchers are attached before the initial text is set, so the setText calls below already
        // run validation, and a stored price of zero shows its error as soon as the dialog opens.
        editBoardingPrice   .addTextChangedListener(new PriceTextWatcher(editBoardingPrice));
        editPrice           .addTextChangedListener(new PriceTextWatcher(editPrice));
        editExtPrice        .addTextChangedListener(new PriceTextWatcher(editExtPrice));
        editStillPrice      .addTextChangedListener(new PriceTextWatcher(editStillPrice));

        // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale, and %.2f
        // gives two places, e.g. 2.5 shows as "2.50".
        editBoardingPrice   .setText(String.format(Locale.ENGLISH, "%.2f", taximeter.getBoardingPrice()));
        editPrice           .setText(String.format(Locale.ENGLISH, "%.2f", taximeter.getPrice()));
        editExtPrice        .setText(String.format(Locale.ENGLISH, "%.2f", taximeter.getExternalPrice()));
        editStillPrice      .setText(String.format(Locale.ENGLISH, "%.2f", taximeter.getStillPrice()));

        // Puts the cursor after the last character, so typing appends to the shown price.
        editBoardingPrice   .setSelection(editBoardingPrice
                    .length());
        editPrice           .setSelection(editPrice
                    .length());
        editExtPrice        .setSelection(editExtPrice
                    .length());
        editStillPrice      .setSelection(editStillPrice
                    .length());
    }

    /**
     * Revalidates its own field on every edit, clearing the error for a valid price and setting it
     * otherwise; the before and after callbacks do nothing.
     */
    private class PriceTextWatcher implements TextWatcher {
        private EditText editText;

        public PriceTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isCorrectPrice(editText)) {
                editText.setError(null);
            } else {
                editText.setError(getString(R.string.error_enter_price));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * A price counts only when it converts to a number strictly above zero, with 0 as the
     * fallback, so "0.00", or text that falls back to 0, is rejected.
     */
    private boolean isCorrectPrice(EditText editText) {
        return Functions.getInstance().toDouble(editText.getText().toString(), 0) > 0;
    }

    /**
     * Writes all four fields back into the holder; it runs only after onPositiveClick has checked
     * each of them.
     */
    private void fillTaximeter() {
        taximeter.setBoardingPrice(Functions.getInstance()
                .toDouble(editBoardingPrice.getText().toString(), 0));
        taximeter.setPrice(Functions.getInstance()
                .toDouble(editPrice.getText().toString(), 0));
        taximeter.setExternalPrice(Functions.getInstance()
                .toDouble(editExtPrice.getText().toString(), 0));
        taximeter.setStillPrice(Functions.getInstance()
                .toDouble(editStillPrice.getText().toString(), 0));
    }

    private void onPositiveClick(){
        // Fields are checked in screen order and the first invalid one stops the save, so only
        // that field gets its error even if later ones are also wrong.
        if (!isCorrectPrice(editBoardingPrice)){
            editBoardingPrice.setError(getString(R.string.error_enter_price));
            return;
        }

        if (!isCorrectPrice(editPrice)){
            editPrice.setError(getString(R.string.error_enter_price));
            return;
        }

        if (!isCorrectPrice(editExtPrice)){
            editExtPrice.setError(getString(R.string.error_enter_price));
            return;
        }

        if (!isCorrectPrice(editStillPrice)){
            editStillPrice.setError(getString(R.string.error_enter_price));
            return;
        }

        fillTaximeter();

        final Context context = requireContext();

        HttpHelper.getInstance()
                .call(context,
                        new TaximeterUpdateRequest(context, taximeter),
                        new TaximeterChangeAnswer(context, holder -> {
                            // The mode and a null payload go to the caller's result handler before
                            // the dialog closes.
                            getDialogParams().getOnDialogResult().showResult(getMode(), null);
                            dismiss();
                        }));
    }
}
