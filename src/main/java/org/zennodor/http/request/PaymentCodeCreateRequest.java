/*
 * POSTs with the amount in the query string instead of a body; getJson is not overridden, so
 * getBody is null.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import org.zennodor.constants.MainConstants;

/**
 * Creates a payment code for the given amount of credits.
 */
public class PaymentCodeCreateRequest extends Request {
    /**
     * Sent as given through String.valueOf; a zero or negative amount is not checked here.
     */
    private int creditsAmount;

    public PaymentCodeCreateRequest(Context context, int creditsAmount) {
        super(context);

        this.creditsAmount = creditsAmount;
    }

    @Override
    protected String getEndpoint() {
        // For example "/api/driver/payment/code?creditsAmount=20".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.PAYMENT_CODE)
                .appendQueryParameter("creditsAmount", String.valueOf(creditsAmount))
                .build()
                .toString();
    }
}
