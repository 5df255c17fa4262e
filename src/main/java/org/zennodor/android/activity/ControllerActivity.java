/*
 * Base activity for the app's driver screens. It ties the activity lifecycle to the socket
 * listeners, shows a connection/GPS status banner, keeps a timer that reloads the screen at the
 * next sunrise or sunset so the day/night theme switches, and holds a toolbar badge. Order updates
 * arriving on the socket, or passed in an Intent, go through refreshOrders. That method picks one
 * thing to show: an active order, an error, a prior-reservation dialog or an offered order. It
 * also has the permission checks that subclasses run when they start.
 */
package org.zennodor.android.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.prilevel.androidtools.helper.ConnectivityHelper;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.TCPClient;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.helper.DrawerIndicatorHelper;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.SunHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.EnumConstants.DIALOG_MODE;
import org.zennodor.constants.EnumConstants.FRAGMENT;
import org.zennodor.constants.EnumConstants.SERVICE_STATUS;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.answer.LogoutAnswer;
import org.zennodor.http.request.LogoutRequest;

public abstract class ControllerActivity<Menu extends FrameLayout>
        extends com.prilevel.androidtools.activity.ControllerActivity<Menu> {

    /**
     * Intent extra keys that refreshOrders reads to find the prior-reservation order and the
     * offered order in the driver's order map.
     */
    public static final String ORDER_OFFERING_ID = "offeringId";
    public static final String ORDER_PRIOR_ID = "priorId";
    public static final String ERROR_MESSAGE = "msgError";
    public static final String CURRENT_ACTIVITY = "currentActivity";
    public static final int APP_UPDATE_REQUEST_CODE = 6648;
    /**
     * Request codes. APP_PERMISSIONS tags the runtime permission request in checkPermissions, and
     * the overlay code tags the overlay-settings screen opened by testPermissions.
     */
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 39329;
    private static final int APP_PERMISSIONS = 1;
    protected final Functions functions = Functions.getInstance();
    /**
     * Monitor that guards changeThemeTask, so that scheduling and cancelling the theme task never
     * interleave.
     */
    private final Object lock = new Object[0];
    protected DrawerIndicatorHelper drawerIndicatorHelper;
    private SocketClientInterfaces<String> socketClientInterfaces = new SocketClientInterfaces<>();
    /**
     * One Timer for the whole activity. It runs the theme-reload task on its own background
     * thread, not on the main thread, and is cancelled in onDestroy.
     */
    private Timer timer = new Timer();
    /**
     * Starts as CONNECTING, so the first onStart shows the connecting banner until a new status is
     * reported.
     */
    private SERVICE_STATUS status = SERVICE_STATUS.CONNECTING;
    /**
     * Listener for the "OrdersListProtocol" socket key. It passes the answer's Intent to
     * refreshOrders only while the screen is active and no order is marked current, so an order
     * already on screen is not replaced.
     */
    private SocketClientInterfaces.OnSocketClientAnswered<?> onOrdersListChanged =
            new SocketClientInterfaces.OnSocketClientAnswered<Intent>() {

                @Override
                public void showResults(SocketClientInterfaces.Answer<Intent> answer) {
                    if (currentOrder == null && isActive()) {
                        refreshOrders(answer.getResult());
                    }
                }

                @Override
                public void showResultsInBackground(SocketClientInterfaces.Answer<Intent> answer) {

                }

            };

    private BadgeDrawable badgeDrawable;

    private OrderHolder currentOrder;
    /**
     * Listener for the "onSocketStop" key. Its only effect is to stop the progress indicator from
     * the background callback.
     */
    private SocketClientInterfaces.OnSocketClientAnswered<?> onAnswered =
            new SocketClientInterfaces.OnSocketClientAnswered<Object>() {

                @Override
                public void showResults(SocketClientInterfaces.Answer<Object> answer) {

                }

                @Override
                public void showResultsInBackground(SocketClientInterfaces.Answer<Object> answer) {
                    stopProgress();
                }

            };
    /**
     * Down time of the last back press, read by subclasses to require a second press before
     * exiting.
     */
    long lastPressedTime;
    private TimerTask changeThemeTask;

    public DrawerIndicatorHelper getDrawerIndicatorHelper() {
        return drawerIndicatorHelper;
    }

    public SocketClientInterfaces<String> getSocketClientInterfaces() {
        return socketClientInterfaces;
    }

    public TCPClient getTcpClient() {
        return null;
    }

    public void setFullscreen() {

    }

    public SERVICE_STATUS getStatus() {
        return status;
    }

    public OrderHolder getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(OrderHolder currentOrder) {
        this.currentOrder = currentOrder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are locked to portrait before super.onCreate so the screen is built only once in
        // the final orientation.
        if (getResources().getBoolean(R.bool.isPhone)) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        // The theme is applied here, before subclasses call setContentView after super.onCreate,
        // so their layouts inflate with the location-based day/night theme.
        functions.setTheme(this, StaticVariables.getLocation());
        badgeDrawable = getBadgeDrawable(getResources());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are attached on every start and detached in onStop, so socket answers reach
        // this screen only while it is visible.
        socketClientInterfaces.addOnAnswered("onSocketStop", onAnswered);
        socketClientInterfaces.addOnAnswered("OrdersListProtocol", onOrdersListChanged);
        // Schedules the theme reload again on each start, because onStop cancelled the pending
        // task.
        scheduleChangeTheme();
        isActive = true;
        // force=true redraws the banner for the last recorded status, even though that status has
        // not changed.
        showStatusMessage(status, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the "onSocketStop", "CreditsChangedProtocol" and "DashboardsAnswer" entries with
        // clearOnAnswered. For "OrdersListProtocol" it removes only this class's own listener by
        // reference.
        stopProgress();
        cancelScheduleChangeTheme();
        socketClientInterfaces.clearOnAnswered("onSocketStop");
        socketClientInterfaces.clearOnAnswered("CreditsChangedProtocol");
        socketClientInterfaces.clearOnAnswered("DashboardsAnswer");
        socketClientInterfaces.removeOnAnswered("OrdersListProtocol", onOrdersListChanged);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer's thread, which would otherwise outlive this screen.
        timer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The location/notification request is judged only by its first result. A denial, or an
        // empty result array from a cancelled request, shows an error dialog whose button finishes
        // the activity. A grant continues to the overlay check.
        switch (requestCode) {
            case APP_PERMISSIONS:
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogFragmentController.make(new DialogParamsHolder()
                            .setMode(DIALOG_MODE.ERROR)
                            .setTitle(getString(R.string.title_not_supported_device))
                            .setMessage(getString(R.string.error_no_location_permission))
                            .setOnClickListener((di, which) -> finish()), getSupportFragmentManager()).show();
                } else {
                    testPermissions();
                }
                break;
            case ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE:
                testPermissions();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes the title into the custom toolbar view, not the ActionBar title, which
        // setUpActionBar hides. A null or empty title hides the view.
        TextView textTitle = findViewById(R.id.textTitle);
        textTitle.setText(title);
        textTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(@StringRes int title) {
        setTitle(getString(title));
    }

    public void closeApp() {
        // When logged in, a logout request is sent and login data is cleared on both success and
        // error, so the user is always logged out locally. Otherwise every activity in the task is
        // finished.
        if (getDriver().isLoggedIn(this)) {
            HttpHelper.getInstance().call(this, new LogoutRequest(this), new LogoutAnswer(this) {

                @Override
                public void onSuccess(JsonObject response) {
                    ControllerActivity.this.functions.clearLoginData(context, ControllerActivity.this,
                            true);
                }

                @Override
                public void onError(Throwable error) {
                    ControllerActivity.this.functions.clearLoginData(context, ControllerActivity.this,
                            true);
                }

            });
        } else {
            finishAffinity();
        }
    }

    /**
     * Returns false if it had to request location or notification (Android 13 and later)
     * permissions; the answer then arrives in onRequestPermissionsResult. Returns true when
     * nothing was requested. In that case, if notifications are disabled, it also opens the app's
     * notification settings.
     */
    boolean checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_DENIED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_DENIED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_DENIED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(new String[0]),
                    APP_PERMISSIONS);

            return false;
        } else {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                Intent intent;
                // Android O and later take the package name through EXTRA_APP_PACKAGE. Older
                // versions read the "app_package" and "app_uid" extras instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent()
                            .setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                } else {
                    intent = new Intent()
                            .setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra("app_package", getPackageName())
                            .putExtra("app_uid", getApplicationInfo().uid);
                }

                startActivity(intent);
            }
        }

        return true;
    }

    void testPermissions() {
        // Opens the system screen for this package's "draw over other apps" permission if it is
        // not granted yet. It does nothing when the permission is already held.
        if (!Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    public DriverHolder getDriver() {
        return StaticVariables.getDriver();
    }

    protected void setUpActionBar() {
        // Must run after setContentView, because it looks up the toolbar and progress bar in the
        // inflated layout. setDisplayOptions(DISPLAY_SHOW_CUSTOM) replaces all display flags, so
        // only the custom toolbar layout is shown.
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.toolbar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        setProgressBar(findViewById(R.id.progressBar));
    }

    protected void setBadgeVisible(boolean visible, long number) {
        // Three cases. For example, number 5 shows a badge reading "5"; visible=true with number 0
        // shows a badge with no number; visible=false with number 0 hides it. A visible badge with
        // a number uses the long cast to int.
        if (visible || number > 0L) {
            if (number > 0L) {
                badgeDrawable.setNumber((int) number);
            } else {
                badgeDrawable.clearNumber();
            }

            badgeDrawable.setVisible(true, true);
        } else {
            badgeDrawable.setVisible(false);
        }

        BadgeUtils.attachBadgeDrawable(badgeDrawable, findViewById(android.R.id.home));
    }

    /**
     * Returns banner text only for CONNECTING and NO_GPS. It returns null for every other status,
     * and those statuses hide the banner.
     */
    public String getStatusMessage(SERVICE_STATUS value) {
        switch (value) {
            case CONNECTING:
                return getString(R.string.msg_service_server_connecting);
            case NO_GPS:
                return getString(R.string.msg_service_no_gps);
        }

        return null;
    }

    /**
     * Returns whether GPS is on. When it is off, it also shows a dialog: OK opens location
     * settings, and the other button closes the app through closeApp.
     */
    boolean isActiveGPS() {
        boolean result = ConnectivityHelper.isGpsLocationEnabled(this);

        if (!result) {
            DialogFragmentController.make(new DialogParamsHolder()
                            .setMode(DIALOG_MODE.SIMPLE_CONFIRM)
                            .setTitle(getString(R.string.title_gps))
                            .setMessage(getString(R.string.msg_gps))
                            .setPositiveResId(R.string.ok)
                            .setNegativeResId(R.string.close)
                            .setOnClickListener((di, which) -> {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    di.dismiss();
                                    startActivity(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } else {
                                    closeApp();
                                }
                            })
                    , getSupportFragmentManager())
                    .show();
        }

        return result;
    }

    public void showStatusMessage(SERVICE_STATUS value, boolean force) {
        // The banner is redrawn only while active, and only on a change or when forced. The new
        // status is stored even when the screen is inactive, so the forced redraw in onStart shows
        // the latest status.
        if (isActive()) {
            if (status != value || force) {
                View view = findViewById(R.id.viewMsgBackground);
                if (view != null) {
                    if (value == SERVICE_STATUS.CONNECTING || value == SERVICE_STATUS.NO_GPS) {
                        view.setVisibility(View.VISIBLE);
                        TextView textMsg = findViewById(R.id.textServerClientMsg);
                        textMsg.setText(getStatusMessage(value));
                    } else {
                        view.setVisibility(View.GONE);
                        scheduleChangeTheme();
                        changeTheme();
                    }
                }

                // GPS is rechecked on each redraw, whether or not the banner view exists in this
                // layout.
                isActiveGPS();
            }
        }

        status = value;
    }

    /**
     * Synchronized so concurrent socket and UI calls do not open two order screens. The && chain
     * stops at the first thing shown. An active order wins even when data is null. Next come an
     * error message from data, then a prior-reservation dialog, and finally the offered order.
     */
    public synchronized void refreshOrders(Intent data) {
        if (!showActiveOrder(data) &&
                data != null &&
                !functions.showErrorMessage(this, data) &&
                !showPriorOrder(functions.getExtraString(data, ORDER_PRIOR_ID), getSupportFragmentManager())) {
            showOfferingOrder(data, functions.getExtraString(data, ORDER_OFFERING_ID));
        }
    }

    /**
     * Re-runs the order routing with the Intent that started this activity.
     */
    public void refreshOrders() {
        refreshOrders(getIntent());
    }

    /**
     * Returns true only when priorId is non-empty and names an order the driver holds; in that
     * case it also shows the confirm dialog on the given fragment manager.
     */
    public boolean showPriorOrder(String priorId, FragmentManager fragmentManager) {
        OrderHolder order = !TextUtils.isEmpty(priorId) ?
                getDriver().getOrders().get(priorId) : null;
        if (order != null) {
            DialogFragmentController.make(new DialogParamsHolder()
                            .setOrder(order)
                            .setMode(DIALOG_MODE.CONFIRM_ORDER_PRIOR)
                            .setTitle(getString(R.string.title_confirm))
                            .setMessage(getString(R.string.msg_accept_order_prior_reservation)),
                    fragmentManager).show();
        }

        return order != null;
    }

    private void showOfferingOrder(Intent data, String offeringId) {
        OrderHolder order = !TextUtils.isEmpty(offeringId) ?
                getDriver().getOrders().get(offeringId) : null;

        if (order != null) {
            showCurrentOrder(data, order.getId());
        }
    }

    /**
     * Only the first entry of the sorted order list is checked. The current-order screen opens
     * only if that order is active.
     */
    private boolean showActiveOrder(Intent data) {
        List<OrderHolder> sorted = getDriver().getOrders().getSorted();
        OrderHolder order = !sorted.isEmpty() ? sorted.get(0) : null;

        if (order != null && order.isActive()) {
            showCurrentOrder(data, order.getId());

            return true;
        }

        return false;
    }

    /**
     * The extras from data are copied after the order ID, so an extra with the same key in data
     * overrides the ID placed here.
     */
    private void showCurrentOrder(Intent data, String id) {
        Bundle arguments = new Bundle();
        arguments.putString(MainConstants.KEY_CURRENT_ORDER_ID, id);

        if (data != null && data.getExtras() != null) {
            arguments.putAll(data.getExtras());
        }

        functions.startActivity(this, MoreActivity.class,
                FRAGMENT.ORDER_CURRENT,
                arguments);
    }

    private void changeTheme() {
        // Reloads only when the theme chosen from location and time differs from the one in the
        // current configuration. This avoids a reload loop when both already agree.
        if (functions.getTheme(this, StaticVariables.getLocation()) != functions.getTheme(getResources().getConfiguration())) {
            functions.reloadActivity(this, getIntent());
        }
    }

    // Reloads the activity at the next sunset or sunrise so the day/night theme switches.
    private void scheduleChangeTheme() {
        // The previous task is cancelled first, so at most one reload is ever pending. The lock is
        // re-entered safely because Java monitors are reentrant.
        synchronized (lock) {
            cancelScheduleChangeTheme();

            LocationHolder location = StaticVariables.getLocation();
            // With no known location, no reload is scheduled.
            if (location != null) {
                SunHolder sun = functions.getSun(location);
                long currentTime = System.currentTimeMillis();

                this.changeThemeTask = new TimerTask() {
                    @Override
                    public void run() {
                        functions.reloadActivity(ControllerActivity.this,
                                getIntent());
                    }
                };

                // Before today's sunrise the target is today's sunrise; between sunrise and sunset it
                // is today's sunset; otherwise it is tomorrow's sunrise. With sunrise at 06:00 and
                // sunset at 20:00, 03:00 gives 06:00 today, 14:00 gives 20:00 today and 22:00 gives
                // 06:00 tomorrow.
                Calendar calendar = (sun.getSunrise().getTimeInMillis() > currentTime ?
                        sun.getSunrise() :
                        sun.getSunset().getTimeInMillis() >=
                                currentTime ?
                        sun.getSunset() :
                        sun.getSunriseTomorrow());

                // Timer.schedule with a Date runs the task at once if that time has already
                // passed.
                this.timer.schedule(changeThemeTask, calendar.getTime());
            }
        }
    }

    /**
     * Builds the badge once in onCreate. It is red with secondary text colour and offset by
     * padding_4 in both directions. setBadgeVisible reuses it.
     */
    private BadgeDrawable getBadgeDrawable(Resources resources) {
        BadgeDrawable result = BadgeDrawable.create(this);
        result.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        result.setBadgeTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        result.setHorizontalOffset(resources.getDimensionPixelSize(R.dimen.padding_4));
        result.setVerticalOffset(resources.getDimensionPixelSize(R.dimen.padding_4));

        return result;
    }

    private void cancelScheduleChangeTheme() {
        synchronized (lock) {
            // Cancelling affects only the pending task. The Timer thread stays alive until
            // onDestroy.
            if (this.changeThemeTask != null) {
                this.changeThemeTask.cancel();
                this.changeThemeTask = null;
            }
        }
    }

}
