/*
 * Fills the main screen's navigation drawer and turns a tapped item into a screen change. setUp
 * inflates the menu and the header, writes the driver's car into the header and installs the
 * selection listener. That listener closes the drawer, then dispatches on the item id: logout
 * closes the app, map pops back, and every other id is mapped to a fragment type and opened
 * through the shared FragmentController.
 */
package org.zennodor.android.helper;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.prilevel.androidtools.controller.FragmentController;

import org.zennodor.R;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.holder.CarHolder;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.constants.EnumConstants.FRAGMENT;

/**
 * Fills the navigation drawer of the main screen. Sections open over the map, which stays the
 * base; back from a section returns to the map.
 */
public class MenuHelper {
    private final ControllerActivity<?> activity;
    private final NavigationView menuFrame;
    private final DrawerLayout mainLayout;

    /**
     * The three references are kept for the listener, which runs long after construction.
     */
    public MenuHelper(ControllerActivity<?> activity, NavigationView menuFrame, DrawerLayout mainLayout) {
        this.activity = activity;
        this.menuFrame = menuFrame;
        this.mainLayout = mainLayout;
    }

    public MenuHelper setUp(DriverHolder driver) {
        menuFrame.inflateMenu(R.menu.menu_navigation);

        View header = menuFrame.inflateHeaderView(R.layout.nav_header);
        TextView textCar = header.findViewById(R.id.textCar);
        CarHolder car = driver.getCar();
        // A driver without a car gets a null text, which leaves the header's car line empty.
        textCar.setText(car != null ? car.getCarFormatted() : null);

        menuFrame.setNavigationItemSelectedListener(item -> {
            // The drawer is closed before the item is handled, so it does not stay open over the
            // section being opened.
            mainLayout.closeDrawer(menuFrame);
            onItemSelected(item);

            // The item is not kept selected: the checked state marks the badges of prior orders
            // and news (MainActivity.onCreateOptionsMenu).
            return false;
        });

        return this;
    }

    private void onItemSelected(MenuItem item) {
        int id = item.getItemId();
        // FragmentController is a shared instance, so every section opened here goes through the
        // same back stack as the rest of the app.
        FragmentController fragmentController = FragmentController.getInstance();

        if (id == R.id.menuLogout) {
            activity.closeApp();
        } else if (id == R.id.menuMap) {
            // Pops every section off, back to the map.
            fragmentController.backFragment(activity, true);
        } else {
            // getFragment falls back to PREFERENCES, so any id without its own branch, including a
            // new menu item, opens the preferences.
            FRAGMENT fragment = getFragment(id);
            fragmentController.changeFragment(activity,
                    fragmentController.getFragment(activity, fragment, true, true),
                    fragment, true, true);
        }
    }

    /**
     * Maps a menu item id to its fragment type. Logout and map never reach here, because
     * onItemSelected handles them first.
     */
    private FRAGMENT getFragment(int id) {
        if (id == R.id.menuOrdersPrior) {
            return FRAGMENT.ORDERS_PRIOR;
        } else if (id == R.id.menuOrdersHistory) {
            return FRAGMENT.ORDERS_HISTORY;
        } else if (id == R.id.menuNews) {
            return FRAGMENT.NEWS;
        } else if (id == R.id.menuFinances) {
            return FRAGMENT.FINANCES;
        } else if (id == R.id.menuTaximeters) {
            return FRAGMENT.TAXIMETERS;
        } else {
            return FRAGMENT.PREFERENCES;
        }
    }
}
