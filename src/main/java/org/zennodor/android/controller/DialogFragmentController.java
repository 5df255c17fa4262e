/*
 * Supplies the app's dialogs to the library's shared dialog controller. The library asks for a
 * dialog by mode, and this class builds the matching dialog class with the given parameters.
 * Instances come only from make, because the constructor is private. The base dialog type is also
 * replaced by the app's own MainDialog.
 */
package org.zennodor.android.controller;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.prilevel.androidtools.dialog.MainDialog;
import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.interfaces.DIALOG_MODE;

import org.zennodor.android.dialog.CodeConfirmDialog;
import org.zennodor.android.dialog.ConfirmOrderPriorDialog;
import org.zennodor.android.dialog.DateFilterDialog;
import org.zennodor.android.dialog.EditTaximeterDialog;
import org.zennodor.android.dialog.EnterCouponDialog;
import org.zennodor.android.dialog.ErrorDialog;
import org.zennodor.android.dialog.GetPasswordDialog;
import org.zennodor.android.dialog.PaymentCodeCreateDialog;
import org.zennodor.android.dialog.PaymentCodePreviewDialog;
import org.zennodor.android.dialog.PolicyDialog;
import org.zennodor.android.dialog.SelectCarDialog;
import org.zennodor.android.dialog.SimpleConfirmDialog;
import org.zennodor.android.dialog.SimpleWarningDialog;
import org.zennodor.android.dialog.TripInfoDialog;
import org.zennodor.android.dialog.WaitPayConfirmDialog;
import org.zennodor.constants.EnumConstants;

public class DialogFragmentController extends com.prilevel.androidtools.controller.DialogFragmentController {
	private DialogFragmentController(
			DialogParamsHolder dialogParamsHolder,
			FragmentManager fragmentManager
	) {
		// The parameters and the fragment manager are kept by the library base class.
		super(dialogParamsHolder, fragmentManager);
	}

	@Override
	protected DialogFragment getDialog(DIALOG_MODE dialog, DialogParamsHolder dialogParamsHolder) {
		// The mode must be an EnumConstants.DIALOG_MODE; any other DIALOG_MODE implementation
		// fails this cast with a ClassCastException.
		return this.getDialog((EnumConstants.DIALOG_MODE) dialog, dialogParamsHolder);
	}

	@Override
	protected MainDialog getMainDialog(){
		// Returns a new instance on each call.
		return new org.zennodor.android.dialog.MainDialog();
	}

	private DialogFragment getDialog(EnumConstants.DIALOG_MODE dialog, DialogParamsHolder dialogParamsHolder) {
		MainDialog result = null;

		// A null mode makes the switch throw a NullPointerException.
		switch (dialog) {
			case ERROR:
				// Every case builds through the inherited build method and makes the dialog
				// non-cancelable, so neither the back button nor a touch outside dismisses it.
				result = this.build(ErrorDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case SIMPLE_CONFIRM:
				result = this.build(SimpleConfirmDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case SIMPLE_WARNING:
				result = this.build(SimpleWarningDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case CAR_SELECTION:
				result = this.build(SelectCarDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case DATE_FILTER:
				result = this.build(DateFilterDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case EDIT_TAXIMETER:
				result = this.build(EditTaximeterDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case ENTER_COUPON:
				result = this.build(EnterCouponDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case TRIP_INFO:
				result = this.build(TripInfoDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case WAIT_PAY_CONFIRM:
				result = this.build(WaitPayConfirmDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case CODE_CONFIRM:
				result = this.build(CodeConfirmDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case GET_PASSWORD:
				result = this.build(GetPasswordDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case CONFIRM_ORDER_PRIOR:
				result = this.build(ConfirmOrderPriorDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case PAYMENT_CODE_CREATE:
				result = this.build(PaymentCodeCreateDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case PAYMENT_CODE_PREVIEW:
				result = this.build(PaymentCodePreviewDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
			case POLICY:
				result = this.build(PolicyDialog.class, dialogParamsHolder);
				result.setCancelable(false);
				return result;
		}

		// Modes without a case here return null.
		return null;
	}

	/**
	 * Factory for the private constructor; each call creates a new controller.
	 */
	public static DialogFragmentController make(DialogParamsHolder dialogParamsHolder, FragmentManager fragmentManager) {
		return new DialogFragmentController(dialogParamsHolder, fragmentManager);
	}
}
