package org.zennodor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.Logger;
import com.prilevel.androidtools.oauth2.OAuthException;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.controller.OAuthController;
import org.zennodor.android.helper.ToastHelper;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.android.holder.DriverInfoHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.oauth.OAuthAnswer;

/**
 * Maps server error codes to user-facing text. Some codes show a dialog or start an async action
 * instead.
 */
public class ErrorMessages {

    /**
     * Returns toast text, or "" when a dialog or async refresh handles the code. showErrorMessage
     * shows nothing for "". Dialogs need ctx to be an active ControllerActivity; otherwise those
     * codes just return "".
     */
    public static String getErrorMessage(final Context ctx, int err, Object... params) {
        final ControllerActivity<?> activity = ctx instanceof ControllerActivity ? (ControllerActivity<?>) ctx : null;

        switch (err) {
            case 1:
            case 2:
                return ctx.getString(R.string.error_cannot_connect);
            case 20:
                // session expired: try to refresh the access token first
                OAuthController.getInstance().refreshAccessToken(ctx, new OAuthAnswer(ctx) {
                    @Override
                    public void onError(Throwable e) {
                        // Only an OAuthException clears the stored login. Other failures keep it,
                        // but the session-expired dialog is shown either way.
                        if (e instanceof OAuthException) {
                            Functions.getInstance().clearLoginData(getContext(), null, false);
                        }

                        if (activity != null && activity.isActive()) {
                            DialogFragmentController.make(new DialogParamsHolder()
                                            .setMode(EnumConstants.DIALOG_MODE.ERROR)
                                            .setTitle(ctx.getString(R.string.title_error))
                                            .setMessage(ctx.getString(R.string.error_session_expired))
                                            .setOnClickListener(new SessionExpireDialogOnClick(activity))
                                    , activity.getSupportFragmentManager())
                                    .show();
                        }
                    }
                });

                // Returns at once; the refresh outcome arrives later through the callback.
                return "";
            case 5:
            case 6:
            case 9:
            case 10:
            case 30:
            case 36:
            case 37: {
                // account problems: shown in a dialog with the company contacts, closing the app
                String msg;
                // The outer case list limits this switch to 5, 6, 9, 10, 30, 36 and 37, so default
                // covers 37 only.
                switch (err) {
                    case 5:
                        msg = ctx.getString(R.string.error_bad_username_password);
                        break;
                    case 6:
                        msg = ctx.getString(R.string.error_driver_blocked);
                        break;
                    case 9:
                        msg = ctx.getString(R.string.error_driver_not_exist);
                        break;
                    case 10:
                        msg = showBlockedReason(ctx.getString(R.string.error_driver_blocked));
                        break;
                    case 30:
                        // Reads the device id from StaticVariables.getDriver(), which must be
                        // non-null here.
                        msg = ctx.getString(R.string.error_device_not_exist, StaticVariables.getDriver().getDeviceId());
                        break;
                    case 36:
                        msg = ctx.getString(R.string.error_car_blocked);
                        break;
                    default:
                        msg = ctx.getString(R.string.error_car_not_exists);
                        break;
                }
                // The combined text goes through Html.fromHtml, so these string resources may
                // carry HTML markup.
                msg += ctx.getString(R.string.msg_contacts, ctx.getString(R.string.company_address), ctx.getString(R.string.company_phone));

                if (activity != null && activity.isActive()) {
                    DialogFragmentController.make(new DialogParamsHolder()
                                    .setMode(EnumConstants.DIALOG_MODE.ERROR)
                                    .setTitle(ctx.getString(R.string.title_error))
                                    .setMessage(Html.fromHtml(msg))
                                    .setOnClickListener(new SessionExpireDialogOnClick(activity))
                            , activity.getSupportFragmentManager())
                            .show();
                }

                return "";
            }
            case 11: {
                // new app version required
                if (activity != null && activity.isActive()) {
                    // The positive button starts the in-app update; either button then finishes
                    // the activity.
                    DialogFragmentController.make(new DialogParamsHolder()
                                    .setMode(EnumConstants.DIALOG_MODE.SIMPLE_CONFIRM)
                                    .setTitle(ctx.getString(R.string.title_version))
                                    .setMessage(ctx.getString(R.string.msg_version))
                                    .setPositiveResId(R.string.upgrade)
                                    .setNegativeResId(R.string.close)
                                    .setOnClickListener(new MaintenanceDialogOnClick(activity))
                            , activity.getSupportFragmentManager())
                            .show();
                }

                return "";
            }
            case 4: {
                // maintenance
                if (activity != null && activity.isActive()) {
                    // Shares the handler with case 11, so a positive-button click here also starts
                    // the update flow before the activity finishes.
                    DialogFragmentController.make(new DialogParamsHolder()
                                    .setMode(EnumConstants.DIALOG_MODE.ERROR)
                                    .setTitle(ctx.getString(R.string.title_notification))
                                    .setMessage(ctx.getString(R.string.error_maintenance))
                                    .setOnClickListener(new MaintenanceDialogOnClick(activity))
                            , activity.getSupportFragmentManager())
                            .show();
                }

                return "";
            }

            case 14:
                return ctx.getString(R.string.error_has_active_order);
            case 12:
                return ctx.getString(R.string.error_order_no_action);
            case 13:
                return ctx.getString(R.string.error_order_not_exists);
            case 23:
                // The param is an optional detail; without one the message shows with it empty.
                return ctx.getString(R.string.error_canceled_order_penalty, params.length > 0 ? params[0] : "");
            case 46: {
                // Passes all params as format arguments, so their count and types must match the
                // string resource.
                return ctx.getString(R.string.error_break_unavailable, params);
            }
            case 40: {
                // Falls back to 0 for both amounts when driver info is null.
                DriverInfoHolder driverInfo = StaticVariables.getDriver().getDriverInfo();
                if (driverInfo != null)
                    return ctx.getString(R.string.error_credits_too_low, driverInfo.getCredits(), driverInfo.getCreditsThreshold());
                else
                    return ctx.getString(R.string.error_credits_too_low, 0d, 0d);
            }
            case 18: {
                return ctx.getString(R.string.error_driver_out_of_credits);
            }

            case 45:
                return ctx.getString(R.string.msg_coupon_daily_limit);
            case 39:
                return ctx.getString(R.string.msg_coupon_not_exists);

            case 32:
                return ctx.getString(R.string.msg_worker_not_exists);
            case 34:
                return ctx.getString(R.string.msg_code_not_match);
            case 33:
                return ctx.getString(R.string.msg_worker_is_blocked);

            case 25:
                // The bounds come from Configs, so before Configs.load() they are the built-in
                // defaults 5 and 99.
                return ctx.getString(R.string.error_wrong_amount, Configs.getDriverPaymentAmountMin(), Configs.getDriverPaymentAmountMax());

            default:
                return ctx.getString(R.string.error_unknown);
        }
    }

    public static void showErrorMessage(final android.content.Context ctx, final int err, final Object... params) {
        showErrorMessage(ctx, getErrorMessage(ctx, err, params));
    }

    public static void showErrorMessage(final android.content.Context ctx, final String msg) {
        // this show action must be UI thread
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Posted to the main looper so this can be called from any thread. msg must be non-null,
        // since it is first used inside the runnable.
        mainHandler.post(() -> {
            if (!msg.isEmpty()) {
                ToastHelper.makeText(ctx, msg, android.widget.Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Any button closes the whole app through closeApp().
     */
    private static class SessionExpireDialogOnClick implements android.content.DialogInterface.OnClickListener {
        private ControllerActivity<?> activity;

        public SessionExpireDialogOnClick(ControllerActivity<?> activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            activity.closeApp();
        }
    }

    private static class MaintenanceDialogOnClick implements android.content.DialogInterface.OnClickListener {
        private androidx.fragment.app.FragmentActivity activity;

        public MaintenanceDialogOnClick(androidx.fragment.app.FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            // -1 is DialogInterface.BUTTON_POSITIVE. Other buttons skip the update and only finish
            // the activity.
            if (which == -1) {
                AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
                // Update info arrives asynchronously. If fetching it fails, the store page is
                // opened instead.
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    try {
                        // The flow's result comes back to this activity under request code 6648.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 6648);
                    } catch (IntentSender.SendIntentException e) {
                        Logger.e(e);
                    }
                }).addOnFailureListener(exception -> {
                    openMarket(activity);
                });
            }

            // Runs synchronously, before either update listener fires; the listeners still use
            // this activity afterwards.
            activity.finish();
        }

        private void openMarket(FragmentActivity activity) {
            final String appPackageName = activity.getPackageName();
            try {
                // The market: scheme needs a store app to handle it. Without one,
                // ActivityNotFoundException falls through to the web URL.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * Appends the driver's block reason: "Blocked" with "late" gives "Blocked: late", and an empty
     * reason gives "Blocked.". getBlockedReason() must be non-null.
     */
    private static String showBlockedReason(String blockReason) {
        String reason = StaticVariables.getDriver().getBlockedReason();
        if (!reason.isEmpty()) {
            return blockReason + ": " + reason;
        }

        return blockReason + ".";
    }
}
