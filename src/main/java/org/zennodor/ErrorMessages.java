/*
 * Turns server status codes into user-facing messages and, for codes that need more than a
 * message, drives dialogs on the current activity. getErrorMessage returns text for the simple
 * codes. For account, version and maintenance codes it opens a dialog instead, and for an expired
 * session it starts a token refresh whose failure opens one; in these cases it returns an empty
 * string. showErrorMessage posts the text to the main thread as a long toast and skips empty
 * strings, so codes handled by a dialog never also show a toast. The click handlers close the app
 * or finish the activity, and the maintenance handler may first start an in-app update or open the
 * store page.
 */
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

public class ErrorMessages {

    /**
     * params are format arguments for the codes whose strings take them, the cancel penalty and
     * break-unavailable codes; all other codes ignore them.
     */
    public static String getErrorMessage(final Context ctx, int err, Object... params) {
        // Dialogs need a ControllerActivity for its fragment manager and isActive check. With any
        // other Context, the dialog cases show nothing and still return an empty string.
        final ControllerActivity<?> activity = ctx instanceof ControllerActivity ? (ControllerActivity<?>) ctx : null;

        switch (err) {
            case StatusCodes.SERVER:
            case StatusCodes.INITIALIZE:
                return ctx.getString(R.string.error_cannot_connect);
            case StatusCodes.SESSION_EXPIRED:
                // session expired: try to refresh the access token first
                OAuthController.getInstance().refreshAccessToken(ctx, new OAuthAnswer(ctx) {
                    @Override
                    public void onError(Throwable e) {
                        // Only an OAuthException clears the stored login. Other failures keep it
                        // but still show the dialog below.
                        if (e instanceof OAuthException) {
                            Functions.getInstance().clearLoginData(getContext(), null, false);
                        }

                        // activity was captured when getErrorMessage ran, so this rechecks that it
                        // is still active when the refresh answers.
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

                // Empty so showErrorMessage shows no toast. Only onError is overridden here, so a
                // successful refresh produces no message from this method.
                return "";
            case StatusCodes.BAD_USERNAME_PASSWORD:
            case StatusCodes.USERNAME_BLOCKED:
            case StatusCodes.DRIVER_NOT_REGISTERED:
            case StatusCodes.DRIVER_BLOCKED:
            case StatusCodes.DEVICE_NOT_REGISTERED:
            case StatusCodes.CAR_BLOCKED:
            case StatusCodes.CAR_NOT_EXISTS: {
                // account problems: shown in a dialog with the company contacts, closing the app
                String msg;
                // The outer case list limits this switch to those seven codes, so default covers
                // CAR_NOT_EXISTS only.
                switch (err) {
                    case StatusCodes.BAD_USERNAME_PASSWORD:
                        msg = ctx.getString(R.string.error_bad_username_password);
                        break;
                    case StatusCodes.USERNAME_BLOCKED:
                        msg = ctx.getString(R.string.error_driver_blocked);
                        break;
                    case StatusCodes.DRIVER_NOT_REGISTERED:
                        msg = ctx.getString(R.string.error_driver_not_exist);
                        break;
                    case StatusCodes.DRIVER_BLOCKED:
                        // Adds the stored block reason when there is one, or a full stop when
                        // there is not; see appendBlockedReason.
                        msg = appendBlockedReason(ctx.getString(R.string.error_driver_blocked));
                        break;
                    case StatusCodes.DEVICE_NOT_REGISTERED:
                        // Formats the current driver's device id into the message.
                        msg = ctx.getString(R.string.error_device_not_exist, StaticVariables.getDriver().getDeviceId());
                        break;
                    case StatusCodes.CAR_BLOCKED:
                        msg = ctx.getString(R.string.error_car_blocked);
                        break;
                    default:
                        msg = ctx.getString(R.string.error_car_not_exists);
                        break;
                }
                // Contacts are appended after every account message, and the result goes through
                // Html.fromHtml below, so these strings may carry HTML markup.
                msg += ctx.getString(R.string.msg_contacts, ctx.getString(R.string.company_address), ctx.getString(R.string.company_phone));

                // Any button on this dialog closes the app through SessionExpireDialogOnClick.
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
            case StatusCodes.VERSION_TOO_OLD: {
                // new app version required
                if (activity != null && activity.isActive()) {
                    // A positive click starts the update flow; the close button only finishes the
                    // activity.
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
            case StatusCodes.MAINTENANCE: {
                // maintenance
                if (activity != null && activity.isActive()) {
                    // Shares the handler with VERSION_TOO_OLD, so a positive-button click here also
                    // starts the update flow before the activity finishes.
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

            case StatusCodes.HAS_ACTIVE_ORDER:
                return ctx.getString(R.string.error_has_active_order);
            case StatusCodes.NO_ACTION:
                return ctx.getString(R.string.error_order_no_action);
            case StatusCodes.ORDER_NOT_EXISTS:
                return ctx.getString(R.string.error_order_not_exists);
            case StatusCodes.DRIVER_ORDER_CANCEL_PENALTY:
                // The param is an optional detail; without one the message shows with it empty.
                return ctx.getString(R.string.error_canceled_order_penalty, params.length > 0 ? params[0] : "");
            case StatusCodes.BREAK_UNAVAILABLE: {
                // Passes the whole params array as the format's varargs, so a caller that supplies
                // fewer arguments than the string expects gets a MissingFormatArgumentException.
                return ctx.getString(R.string.error_break_unavailable, params);
            }
            case StatusCodes.DRIVER_CREDITS_TOO_LOW: {
                DriverInfoHolder driverInfo = StaticVariables.getDriver().getDriverInfo();
                // Without driver info, the message shows 0 for both the credits and the threshold
                // instead of failing.
                if (driverInfo != null)
                    return ctx.getString(R.string.error_credits_too_low, driverInfo.getCredits(), driverInfo.getCreditsThreshold());
                else
                    return ctx.getString(R.string.error_credits_too_low, 0d, 0d);
            }
            case StatusCodes.DRIVER_OUT_OF_CREDITS: {
                return ctx.getString(R.string.error_driver_out_of_credits);
            }

            case StatusCodes.COUPON_DAILY_LIMIT:
                return ctx.getString(R.string.msg_coupon_daily_limit);
            case StatusCodes.COUPON_NOT_EXISTS:
                return ctx.getString(R.string.msg_coupon_not_exists);

            case StatusCodes.WORKER_NOT_EXISTS:
                return ctx.getString(R.string.msg_worker_not_exists);
            case StatusCodes.CODE_NOT_MATCH:
                return ctx.getString(R.string.msg_code_not_match);
            case StatusCodes.WORKER_BLOCKED:
                return ctx.getString(R.string.msg_worker_is_blocked);

            case StatusCodes.WRONG_AMOUNT:
                // The bounds come from Configs, so the message shows 5 and 99 until load replaces
                // them.
                return ctx.getString(R.string.error_wrong_amount, Configs.getDriverPaymentAmountMin(), Configs.getDriverPaymentAmountMax());

            default:
                // Any code not matched above gets this generic message.
                return ctx.getString(R.string.error_unknown);
        }
    }

    public static void showErrorMessage(final Context ctx, final int err, final Object... params) {
        // getErrorMessage runs on the caller's thread, along with any dialog or refresh it starts;
        // only the toast is posted to the main thread.
        showErrorMessage(ctx, getErrorMessage(ctx, err, params));
    }

    public static void showErrorMessage(final Context ctx, final String msg) {
        // this show action must be UI thread
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // post returns immediately, and the toast appears when the main looper runs the task.
        mainHandler.post(() -> {
            // Empty text marks codes already shown as dialogs, so no toast follows them.
            if (!msg.isEmpty()) {
                ToastHelper.makeText(ctx, msg, android.widget.Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Used by the session and account dialogs. It holds the activity so that any button can close
     * the whole app.
     */
    private static class SessionExpireDialogOnClick implements android.content.DialogInterface.OnClickListener {
        private ControllerActivity<?> activity;

        public SessionExpireDialogOnClick(ControllerActivity<?> activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            // which is ignored, so every button closes the app.
            activity.closeApp();
        }
    }

    /**
     * Needs only a FragmentActivity, since it only starts activities and finishes.
     */
    private static class MaintenanceDialogOnClick implements android.content.DialogInterface.OnClickListener {
        private FragmentActivity activity;

        public MaintenanceDialogOnClick(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            // Other buttons skip the update and only finish the activity.
            if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                // Asks the Play Core update manager for update info. The listeners below run
                // later, after finish below has already been called.
                AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    try {
                        // The flow's result comes back to this activity under its request code.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, ControllerActivity.APP_UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        Logger.e(e);
                    }
                }).addOnFailureListener(exception -> {
                    // When update info can't be fetched, sends the user to the store page instead.
                    openMarket(activity);
                });
            }

            // Runs for every button and does not wait for the update listeners above.
            activity.finish();
        }

        private void openMarket(FragmentActivity activity) {
            final String appPackageName = activity.getPackageName();
            try {
                // Tries the store app's market URI first.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                // Falls back to the web store page when no installed app handles market links.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * getBlockedReason must return a non-null string here. With reason R the result is message +
     * ": R"; with an empty reason it is message + ".".
     */
    private static String appendBlockedReason(String message) {
        String reason = StaticVariables.getDriver().getBlockedReason();
        if (!reason.isEmpty()) {
            return message + ": " + reason;
        }

        return message + ".";
    }
}
