/*
 * Verifies a phone number for an order with a code typed into four boxes. The positive button
 * first sends a code request for the typed number. Once the server accepts it, the phone field is
 * locked, and its activated flag marks that a code was sent, so later positive clicks submit the
 * code instead. If the server says no code is needed, the dialog finishes at once. A
 * CountDownTimer shows the code's remaining validity, which is kept in the order, so the countdown
 * carries on across stop and start. The neutral new-code button appears only once that time runs
 * out or a first confirmation fails, and a second failure hands over to a reason picker.
 */
package org.zennodor.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.helper.KeyboardHelper;
import com.prilevel.androidtools.network.HttpHelper;

import java.util.List;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.dialog.bottomsheet.SelectReasonDialog;
import org.zennodor.android.helper.ToastHelper;
import org.zennodor.android.holder.ReasonHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.http.answer.socketproxy.BasicOrderAnswer;
import org.zennodor.http.request.CodeConfirmRequest;
import org.zennodor.http.request.CodeSendRequest;

public class CodeConfirmDialog extends MainDialog
{
    /**
     * Guards creating and cancelling countDownTimer.
     */
    private final Object lock = new Object[0];

    private CountDownTimer countDownTimer;
    private OrderHolder order;
    /**
     * Offered in the reason picker after a repeated confirmation failure.
     */
    private List<ReasonHolder> reasons;

    private EditText editPhone;
    private EditText editCode1;
    private EditText editCode2;
    private EditText editCode3;
    private EditText editCode4;

    private TextView textTime;
    private View viewCode;

    /**
     * Set to false after the first failed confirmation; it lives as long as this dialog instance.
     */
    private boolean firstTime = true;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialog = createDialog();

        if (getDialogParams() != null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_code_confirm, null);

            this.viewCode = view.findViewById(R.id.viewCode);
            this.editPhone = view.findViewById(R.id.editPhone);
            this.editCode1 = view.findViewById(R.id.editCode1);
            this.editCode2 = view.findViewById(R.id.editCode2);
            this.editCode3 = view.findViewById(R.id.editCode3);
            this.editCode4 = view.findViewById(R.id.editCode4);
            this.textTime = view.findViewById(R.id.textTime);
            this.order = getDialogParams().getOrder();
            this.reasons = getDialogParams().getReasons();

            dialog.setTitle(getDialogParams().getTitle());
            dialog.setView(view);

            setUpDialog(requireContext(), order);

            // Listeners are null here; onStart sets up the click handling through setButtonOnClick
            // and the listener on the dialog params.
            dialog.setPositiveButton(R.string.confirm, null);
            dialog.setNegativeButton(R.string.close, null);
            dialog.setNeutralButton(R.string.text_new_code, null);
        }

        return dialog.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialogParams() != null) {
            FragmentActivity activity = requireActivity();
            AlertDialog dialog = getDialog();

            // The "new code" button stays hidden until a code expires or a confirmation fails.
            // Back from the background, a sent code's countdown goes on, or the button shows
            // again once that code has expired.
            // The time left is read once, so the two tests below cannot disagree.
            boolean codeSent = editPhone.isActivated();
            long timeLeft = order.getCodeTime();
            setNeutralVisibility(dialog, codeSent && timeLeft <= 0);
            if (codeSent && timeLeft > 0) {
                scheduleCountDownTimer(order);
            }
            setButtonOnClick();

            getDialogParams().setOnClickListener((dialogInterface, which) -> {
                clearFocus();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onPositiveClick(activity, order);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        onNeutralClick(activity, order);
                        break;

                    default:
                        dialogInterface.dismiss();
                        break;
                }
            });
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping the timer here pairs with the restart in onStart, which works from the
        // remaining time stored in the order.
        cancelCountDownTimer();
    }

    private void setUpDialog(Context context, OrderHolder order) {
        editPhone.setText(order.getPhone());
        editPhone.setSelection(editPhone.length());
        // Pressing Done on the keyboard in the phone field or in the last box acts like the
        // positive button.
        editPhone.setOnEditorActionListener((v, actionId, event) -> positiveClick(context, actionId, order));

        // Each box is linked to its neighbours, so focus walks forward on input and back on
        // deletion.
        editCode1.addTextChangedListener(new CustomTextWatcher(editCode1, null, editCode2));
        editCode2.addTextChangedListener(new CustomTextWatcher(editCode2, editCode1, editCode3));
        editCode3.addTextChangedListener(new CustomTextWatcher(editCode3, editCode2, editCode4));
        editCode4.addTextChangedListener(new CustomTextWatcher(editCode4, editCode3, null));
        editCode4.setOnEditorActionListener((v, actionId, event) -> positiveClick(context, actionId, order));

        // The countdown label stays empty until a code is sent.
        textTime.setText(null);
    }

    private void onPositiveClick(Context context, OrderHolder order) {
        // The activated flag on the phone field is set only in onRequestCode, after the server has
        // accepted a code request.
        if (editPhone.isActivated()) {
            confirmCodeClick(context, order);
        } else {
            requestCodeClick(context, order);
        }
    }

    private void onNeutralClick(Context context, OrderHolder order) {
        // The keyboard stays up, since a new code is about to be typed.
        clearCode(context, false);
        requestCodeClick(context, order);
    }

    private void onRequestCode(Context context, OrderHolder order, boolean requireConfirm) {
        // The new-code button is hidden while a fresh code is valid.
        setNeutralVisibility(getDialog(), false);

        // The first accepted request locks the phone number and shows it in bold; later requests
        // leave it as it is.
        if (!editPhone.isActivated()) {
            editPhone.setEnabled(false);
            editPhone.setActivated(true);
            editPhone.setTypeface(editPhone.getTypeface(), Typeface.BOLD);
        }

        if (requireConfirm) {
            ToastHelper.makeText(context, R.string.msg_confirm_code_sent, Toast.LENGTH_SHORT).show();

            viewCode.setVisibility(View.VISIBLE);
            editCode1.requestFocus();

            // The code's validity is started in the order before scheduling, because the timer
            // reads its length from getCodeTime.
            order.setCodeTime();
            scheduleCountDownTimer(order);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editCode1, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // The server requires no code, so the dialog reports success with no reason.
            onConfirmed(null);
        }
    }

    private void onConfirmCodeError(Context context, OrderHolder order, boolean tryAgain) {
        clearCode(context, true);

        if (tryAgain) {
            cancelCountDownTimer();
            // Shows 0 and marks the code expired with -1, so any further confirm attempt is
            // refused locally until a new code is requested.
            textTime.setText(String.valueOf(0));
            setNeutralVisibility(getDialog(), true);

            order.setCodeTime(-1);
        }
    }

    private void onConfirmed(ReasonHolder reason) {
        // Reports the result for this dialog's mode, with a reason only after two failed
        // confirmations, then closes the dialog.
        getDialogParams().getOnDialogResult().showResult(getMode(), reason);

        dismiss();
    }

    private boolean positiveClick(Context context, int actionId, OrderHolder order) {
        // Other editor actions return false and fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocus();
            onPositiveClick(context, order);

            return true;
        }

        return false;
    }

    private void requestCodeClick(Context context, OrderHolder order) {
        String phone = editPhone.getText().toString();

        // Invalid numbers never reach the server; when the request fails, focus returns to the
        // phone field.
        if (Functions.getInstance().isValidPhoneNumber(phone, false)) {
            HttpHelper.getInstance().call(context, new CodeSendRequest(context, order.getId(), phone),
                    new BasicOrderAnswer(context,
                            holder -> onRequestCode(context, order, holder.getData().getContent().isRequireConfirm()),
                            () -> editPhone.requestFocus()));
        } else {
            ToastHelper.makeText(context, R.string.msg_wrong_phone_number, Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmCodeClick(Context context, OrderHolder order) {
        String code = getCode();

        // getCode is empty only when all four boxes are empty; a partly filled code is still sent.
        if (code.isEmpty()) {
            ToastHelper.makeText(context, R.string.msg_enter_confirm_code, Toast.LENGTH_SHORT).show();

            return;
        }

        // The code has expired, either through the timer or through a failed attempt that stored
        // -1.
        if (order.getCodeTime() <= 0) {
            ToastHelper.makeText(context, R.string.msg_confirm_code_expired, Toast.LENGTH_SHORT).show();
            onConfirmCodeError(context, order, false);

            return;
        }

        HttpHelper.getInstance().call(context, new CodeConfirmRequest(context, order.getId(), code),
                new BasicOrderAnswer(context,
                        holder -> onConfirmed(null),
                        () -> {
                            // First failure lets the driver request a new code, the next one asks for a reason
                            if (firstTime) {
                                firstTime = false;
                                onConfirmCodeError(context, order, true);
                            } else {
                                // The picker outlives this dialog, which is dismissed right away;
                                // the chosen reason comes back through onConfirmed.
                                new SelectReasonDialog(reasons, this::onConfirmed)
                                        .show(getParentFragmentManager(), "SelectCodeFailureReasonReason");

                                dismiss();
                            }
                        }));
    }

    private void setNeutralVisibility(AlertDialog dialog, boolean visible) {
        // Buttons exist only once the dialog is showing, so earlier calls do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private String getCode() {
        // Concatenates the four boxes in order; empty boxes add nothing.
        return String.format("%s%s%s%s",
                editCode1.getText(),
                editCode2.getText(),
                editCode3.getText(),
                editCode4.getText());
    }

    private void clearCode(Context context, boolean hideKeyboard) {
        // The boxes are cleared from the last one back: each emptied box's watcher moves focus
        // back one step, ending on the first box, which then loses focus.
        editCode4.setText(null);
        editCode3.setText(null);
        editCode2.setText(null);
        editCode1.setText(null);
        editCode1.clearFocus();

        if (hideKeyboard) {
            KeyboardHelper.hideKeyboard(context, editCode1);
        }
    }

    private void clearFocus() {
        editPhone.clearFocus();
        editCode1.clearFocus();
        editCode2.clearFocus();
        editCode3.clearFocus();
        editCode4.clearFocus();
    }

    private void scheduleCountDownTimer(OrderHolder order) {
        synchronized (lock) {
            cancelCountDownTimer();
            // The remaining validity in milliseconds, read the same way onStart reads it; the
            // timer ticks once a second for that long.
            long timeout = order.getCodeTime();

            countDownTimer = new CountDownTimer(timeout, 1000) {
                @SuppressWarnings("FieldCanBeLocal")
                private AlertDialog dialog = getDialog();

                @Override
                public void onTick(long millisUntilFinished) {
                    if (dialog != null && dialog.isShowing()) {
                        // Whole seconds left, truncated: 59999 ms shows 59.
                        textTime.setText(String.valueOf(millisUntilFinished / 1000));
                    }
                }

                @Override
                public void onFinish() {
                    if (dialog != null && dialog.isShowing()) {
                        // On expiry the typed code is wiped and the new-code button is shown.
                        clearCode(dialog.getContext(), true);
                        setNeutralVisibility(dialog, true);
                    }
                }
            }.start();
        }
    }

    private void cancelCountDownTimer() {
        synchronized (lock) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Moves focus between the code boxes as each one is filled or emptied, and marks a filled box
     * as activated.
     */
    private static class CustomTextWatcher implements TextWatcher {
        private EditText current;
        private EditText previous;
        private EditText next;

        public CustomTextWatcher(EditText current, EditText previous, EditText next) {
            this.current = current;
            this.previous = previous;
            this.next = next;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Selecting the content makes the next keystroke replace it.
            current.selectAll();

            // An empty box steps back to the previous box and a filled one advances to the next;
            // the end boxes have null neighbours and stay put.
            if (TextUtils.isEmpty(s)) {
                current.setActivated(false);

                if (previous != null) {
                    previous.requestFocus();
                }
            } else {
                current.setActivated(true);

                if (next != null) {
                    next.requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
