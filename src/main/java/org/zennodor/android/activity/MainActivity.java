/*
 * Runs the main screen: a navigation drawer plus a fragment area that starts on the taxi map and
 * can then switch to another fragment or activity named in the launching intent. It extends
 * TaksiServiceActivity, so the service and socket client come from there. On each start it
 * registers three socket answer listeners, asks for the service status, rebuilds the options menu
 * and checks Play for an app update. The drawer icon and the back key follow the same order: try
 * menuToggle(true), then the current fragment's own back handling, then pop the fragment back
 * stack. onCreateOptionsMenu reads the news and prior-order counts into the drawer items and
 * badges, so listeners call invalidateOptionsMenu to refresh them.
 */
package org.zennodor.android.activity;

import static com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE;
import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBarDrawerToggle;

import com.prilevel.androidtools.Logger;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.zennodor.R;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.helper.DrawerIndicatorHelper;
import org.zennodor.android.helper.MenuHelper;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.db.MainDBAdapter;
import org.zennodor.protocol.NotificationProtocol;

public class MainActivity extends TaksiServiceActivity<NavigationView> {

    // Request code for the in-app update flow
    private static final int REQUEST_APP_UPDATE = 6648;

    /**
     * Rebuilds the options menu only when the Long result is above zero; a result of zero or below
     * leaves the badges as they are.
     */
    private final SocketClientInterfaces.OnSocketClientAnswered<?> onDashboardsGetAnswered = new SocketClientInterfaces.OnSocketClientAnswered<Long>() {
        @Override
        public void showResults(SocketClientInterfaces.Answer<Long> answer) {
            if(answer.getResult() >0)
                invalidateOptionsMenu();
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Long> answer) {}
    };

    /**
     * Any orders-list answer rebuilds the menu, whatever it contains, so onCreateOptionsMenu reads
     * the prior-order count again.
     */
    private final SocketClientInterfaces.OnSocketClientAnswered<?> onOrdersListChanged = new SocketClientInterfaces.OnSocketClientAnswered<Intent>() {
        @Override
        public void showResults(SocketClientInterfaces.Answer<Intent> answer) {
            invalidateOptionsMenu();
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Intent> answer) {}
    };

    /**
     * Shows the notification as a simple warning dialog, filling the template with the sender
     * first and the text second; the background variant does nothing.
     */
    private final SocketClientInterfaces.OnSocketClientAnswered<?> onNotificationReceived = new SocketClientInterfaces.OnSocketClientAnswered<NotificationProtocol.Notification>() {
        @Override
        public void showResults(SocketClientInterfaces.Answer<NotificationProtocol.Notification> answer) {
            NotificationProtocol.Notification notification = answer.getResult();
            DialogFragmentController.make(
                    new DialogParamsHolder()
                            .setMode(EnumConstants.DIALOG_MODE.SIMPLE_WARNING)
                            .setTitle(getString(R.string.title_notification))
                            .setMessage(getString(R.string.template_notification, notification.getSender(), notification.getNotification())),
                    getSupportFragmentManager()
            ).show();
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<NotificationProtocol.Notification> answer) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setUpActionBar();

        // mainLayout and menuFrame must be found before the helper and the toggle below, because
        // both are built from them.
        mainLayout = findViewById(R.id.mainContent);
        menuFrame = findViewById(R.id.menuFrame);

        drawerIndicatorHelper = new DrawerIndicatorHelper(MainActivity.this, menuFrame, findViewById(android.R.id.home));
        // Overriding setDrawerIndicatorEnabled keeps the helper's icon in step each time the
        // toggle switches its indicator on or off.
        menuToggle = new ActionBarDrawerToggle(
                MainActivity.this,
                mainLayout,
                R.string.menu_open,
                R.string.menu_close
        ) {
            @Override
            public void setDrawerIndicatorEnabled(boolean enable){
                super.setDrawerIndicatorEnabled(enable);
                drawerIndicatorHelper.setDrawerIndicatorEnabled(this, enable);
            }
        };

        // The toggle draws the helper's drawable, so the action bar and the helper show one shared
        // icon.
        menuToggle.setDrawerArrowDrawable(drawerIndicatorHelper.getDrawable());
        mainLayout.addDrawerListener(menuToggle);

        new MenuHelper(this, menuFrame, mainLayout)
                .setUp(getDriver());

        // With the drawer indicator on, a click calls menuToggle(false). Otherwise the click acts
        // as back, in the same order as onKeyDown, except that it never finishes the activity.
        drawerIndicatorHelper.setOnClickListener(v -> {
            if(menuToggle.isDrawerIndicatorEnabled()){
                menuToggle(false);
            }else{
                if(!menuToggle(true)){
                    if(!fragmentController.isFragmentBackPressed(this)){
                        fragmentController.backFragment(this, false);
                    }
                }
            }
        });

        // The map fragment goes in first and without a back stack entry, so any fragment chosen
        // from the intent is placed over it.
        fragmentController.changeFragment(
                this,
                fragmentController.getFragment(this, EnumConstants.FRAGMENT.TAXI_ON_MAP, true, false),
                EnumConstants.FRAGMENT.TAXI_ON_MAP,
                false,
                false
        );

        // The first screen taken from the launch intent is not added to the back stack.
        setCurrentFragment(getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. The fragment it names is then
        // added to the back stack, so back returns to the previous screen.
        setIntent(intent);
        setCurrentFragment(intent, true);
        refreshOrders(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(checkPermissions())
            testPermissions();

        menuToggle(true);

        getSocketClientInterfaces().addOnAnswered("DashboardsAnswer", onDashboardsGetAnswered);
        getSocketClientInterfaces().addOnAnswered("OrdersListProtocol", onOrdersListChanged);
        getSocketClientInterfaces().addOnAnswered("NotificationProtocol", onNotificationReceived);
        getServiceStatus();

        // The menu is rebuilt on every start, so counts that changed while the activity was
        // stopped show up in the badges.
        invalidateOptionsMenu();

        checkAppUpdateInfo();
    }

    @Override
    protected void onStop(){
        super.onStop();
        getSocketClientInterfaces().removeOnAnswered("OrdersListProtocol", onOrdersListChanged);
        getSocketClientInterfaces().removeOnAnswered("NotificationProtocol", onNotificationReceived);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // syncState lines the toggle's indicator up with the drawer state restored after onCreate.
        if (menuToggle != null) {
            menuToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (menuToggle != null){
            menuToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of back is consumed, and it returns true even when no step changed
        // anything. All other keys return false without calling super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            if(!menuToggle(true)){
                if(!fragmentController.isFragmentBackPressed(this)){
                    // finish runs only when the drawer, the fragment and the back stack all left
                    // the press unhandled.
                    if(!fragmentController.backFragment(this, false)){
                        finish();
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu){
        // The news count comes from the local database and the prior-order count from the driver's
        // orders. A count above zero checks the matching drawer item and is passed on to
        // setBadgeVisible.
        boolean newsBadgeVisible = MainDBAdapter.getInstance(this).getNewsCount() > 0;
        long orders = getDriver().getOrders().getPriorCount();

        android.view.Menu navigationMenu = menuFrame.getMenu();

        navigationMenu.findItem(R.id.menuOrdersPrior).setChecked(orders > 0);
        navigationMenu.findItem(R.id.menuNews).setChecked(newsBadgeVisible);
        setBadgeVisible(newsBadgeVisible, orders);

        return super.onCreateOptionsMenu(menu);
    }

    private EnumConstants.FRAGMENT getCurrentFragment(Intent intent){
        // A null intent means no switch, because the map is already shown.
        if(intent == null)
            return EnumConstants.FRAGMENT.TAXI_ON_MAP;

        // A missing extra falls back to the map's ordinal. The extra is removed after it is read,
        // so a second call returns TAXI_ON_MAP: with current_fragment=3 the first call gives
        // values()[3] and the next gives the map. A number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        int fragment = intent.getIntExtra("current_fragment", EnumConstants.FRAGMENT.TAXI_ON_MAP.ordinal());
        intent.removeExtra("current_fragment");

        return EnumConstants.FRAGMENT.values()[fragment];
    }

    /**
     * Turns the CURRENT_ACTIVITY extra into a class. A null intent, a missing extra or an unknown
     * class name all return null, which sends setCurrentFragment to the in-place fragment path.
     */
    private Class<?> getCurrentActivity(Intent intent){
        if(intent != null){
            String activityClassName = functions.getExtraString(intent, CURRENT_ACTIVITY);
            if(activityClassName != null){
                try {
                    return Class.forName(activityClassName);
                } catch (ClassNotFoundException ex) {
                    return null;
                }
            }
        }
        return null;
    }

    private void setCurrentFragment(Intent intent, boolean addToBackStack){
        Class<?> activity = getCurrentActivity(intent);
        EnumConstants.FRAGMENT fragment = getCurrentFragment(intent);
        // A request for the map changes nothing, even when an activity is named. Any other
        // fragment opens in the named activity, or in place when no activity resolves.
        if(fragment != EnumConstants.FRAGMENT.TAXI_ON_MAP) {
            if(activity != null){
                functions.startActivity(this, activity, fragment);
            }else{
                fragmentController.changeFragment(this, fragmentController.getFragment(this, fragment, true, false), fragment, true, addToBackStack);
            }
        }
    }

    /**
     * Asks Play for the update state. When an update is available, IMMEDIATE is preferred over
     * FLEXIBLE, and both use REQUEST_APP_UPDATE. If neither type is allowed nothing happens.
     * Failures to start the flow or to get the info are only logged.
     */
    private void checkAppUpdateInfo(){
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        try {
                            if (appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, this, AppUpdateOptions.newBuilder(IMMEDIATE).build(), REQUEST_APP_UPDATE);
                            } else if (appUpdateInfo.isUpdateTypeAllowed(FLEXIBLE)) {
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, this, AppUpdateOptions.newBuilder(FLEXIBLE).build(), REQUEST_APP_UPDATE);
                            }
                        } catch (IntentSender.SendIntentException ex) {
                            Logger.e(ex);
                        }
                    }
                })
                .addOnFailureListener(Logger::e);
    }
}
