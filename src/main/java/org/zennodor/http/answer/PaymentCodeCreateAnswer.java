/*
 * Handles the reply to a payment-code request. Gson parses the reply into a holder with
 * PaymentData content. The caller's callback receives the holder only on a successful status, and
 * every failure ends in an error message. It extends Answer directly, so there is no show-error
 * flag and errors are never silenced.
 */
package org.zennodor.http.answer;

import android.content.Context;

import com.prilevel.androidtools.exceptions.UnsupportedVersionException;
import com.google.gson.reflect.TypeToken;

import org.zennodor.ErrorMessages;
import org.zennodor.StatusCodes;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;
import org.zennodor.http.holder.PaymentData;

public class PaymentCodeCreateAnswer extends Answer<BasicAnswerHolder<ContentHolder<PaymentData>>> {

    /**
     * Only a success callback can be supplied; no completion or error callbacks are passed to the
     * parent.
     */
    public PaymentCodeCreateAnswer(Context context,
                                   OnSuccess<BasicAnswerHolder<ContentHolder<PaymentData>>> onSuccess) {
        super(context, onSuccess);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<PaymentData>> parser(String data) {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson builds the nested
        // holder and PaymentData objects instead of generic maps.
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<ContentHolder<PaymentData>>>() {}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<ContentHolder<PaymentData>> answer) {
        // The callback runs only for a successful status. A failed status shows the generic
        // SERVER message and the callback is skipped.
        if (answer.isSuccess()) {
            // onSuccess may be null, so a successful reply is then dropped without an error.
            if (onSuccess != null) {
                onSuccess.onSuccess(answer);
            }
        } else {
            ErrorMessages.showErrorMessage(getContext(), StatusCodes.SERVER);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // Unsupported version gets VERSION_TOO_OLD. Any other throwable falls back to SERVER.
        if (throwable instanceof UnsupportedVersionException){
            ErrorMessages.showErrorMessage(getContext(), StatusCodes.VERSION_TOO_OLD);
        } else {
            ErrorMessages.showErrorMessage(getContext(), StatusCodes.SERVER);
        }
    }
}
