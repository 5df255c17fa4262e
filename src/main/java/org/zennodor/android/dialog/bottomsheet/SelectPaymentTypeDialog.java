/*
 * Builds a bottom-sheet list with one row per PAYMENT_TYPE value, in enum order, and hides
 * STANDARD unless the flag is set. A tapped type goes to the callback after the sheet closes. The
 * callback and flag exist only in fields set by the constructor. A sheet recreated through the
 * no-argument constructor therefore has no callback, shows no rows and dismisses itself on start.
 */
package org.zennodor.android.dialog.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import org.zennodor.R;
import org.zennodor.protocol.ConstantsProtocol.PAYMENT_TYPE;

/**
 * Lets the driver choose how a company client's trip is paid. Until a release has been tried,
 * payment by the client (STANDARD) is not offered.
 */
public class SelectPaymentTypeDialog extends MainBottomSheetDialog {
    private OnPaymentTypeSelected onPaymentTypeSelected;
    /**
     * True shows every type; false hides only STANDARD.
     */
    private boolean showFullPaymentTypes;

    public SelectPaymentTypeDialog(OnPaymentTypeSelected onPaymentTypeSelected, boolean showFullPaymentTypes) {
        this.onPaymentTypeSelected = onPaymentTypeSelected;
        this.showFullPaymentTypes = showFullPaymentTypes;
    }

    /**
     * Used when the system recreates the sheet; without a callback it closes in onStart.
     */
    public SelectPaymentTypeDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflateList(inflater, container, R.string.title_select_payment_type);

        if (onPaymentTypeSelected != null) {
            for (PAYMENT_TYPE paymentType : PAYMENT_TYPE.values()) {
                // With the flag false only STANDARD fails this test, so every other type still
                // gets a row.
                if (showFullPaymentTypes || paymentType != PAYMENT_TYPE.STANDARD) {
                    // The lambda captures this iteration's paymentType, so each row reports its
                    // own type.
                    addItem(layout, getString(getTitleResId(paymentType)),
                            v -> onPaymentTypeSelected.onSelected(paymentType));
                }
            }
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (onPaymentTypeSelected == null) {
            dismiss();
        }
    }

    @StringRes
    private int getTitleResId(PAYMENT_TYPE paymentType) {
        // Any type other than CLIENT_COMPANY and COUPON, STANDARD included, falls to the standard
        // label.
        switch (paymentType) {
            case CLIENT_COMPANY:
                return R.string.payment_type_client_company;
            case COUPON:
                return R.string.payment_type_coupon;
            default:
                return R.string.payment_type_standard;
        }
    }

    public interface OnPaymentTypeSelected {
        void onSelected(PAYMENT_TYPE type);
    }
}
