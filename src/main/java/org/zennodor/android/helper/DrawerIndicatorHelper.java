package org.zennodor.android.helper;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.zennodor.R;

/**
 * Draws the drawer indicator (menu icon / back arrow) on the toolbar's home view, which the
 * custom action bar view does not get from the ActionBarDrawerToggle.
 */
public class DrawerIndicatorHelper {
    private final DrawerArrowDrawable drawable;
    private final View home;

    /**
     * Shows the menu icon; a click opens or closes the drawer that holds menuFrame.
     */
    public DrawerIndicatorHelper(Activity activity, FrameLayout menuFrame, View home) {
        this(activity, menuFrame, home, false, v -> toggleDrawer(menuFrame));
    }

    /**
     * @param isBack true shows the back arrow instead of the menu icon
     */
    public DrawerIndicatorHelper(Activity activity, FrameLayout menuFrame, View home, boolean isBack, View.OnClickListener onClickListener) {
        this.drawable = new DrawerArrowDrawable(activity);
        this.home = home;

        // Drawn on the toolbar, in the colour of text on the primary colour.
        drawable.setColor(ContextCompat.getColor(activity, R.color.colorOnPrimary));
        // Progress 1 is the arrow, 0 the menu icon.
        drawable.setProgress(isBack ? 1f : 0f);
        ((ImageView) home).setImageDrawable(drawable);
        home.setVisibility(View.VISIBLE);
        setOnClickListener(onClickListener);
    }

    public DrawerArrowDrawable getDrawable() {
        return drawable;
    }

    public void hide() {
        home.setVisibility(View.GONE);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        home.setOnClickListener(onClickListener);
    }

    /**
     * Enabled shows the menu icon in step with the drawer; disabled shows the back arrow.
     */
    public void setDrawerIndicatorEnabled(ActionBarDrawerToggle toggle, boolean enable) {
        home.setVisibility(View.VISIBLE);

        if (enable) {
            // Sets the drawable's progress from the drawer's open state.
            toggle.syncState();
        } else {
            drawable.setProgress(1f);
        }
    }

    private static void toggleDrawer(FrameLayout menuFrame) {
        if (menuFrame != null && menuFrame.getParent() instanceof DrawerLayout) {
            DrawerLayout drawerLayout = (DrawerLayout) menuFrame.getParent();

            if (drawerLayout.isDrawerOpen(menuFrame)) {
                drawerLayout.closeDrawer(menuFrame);
            } else {
                drawerLayout.openDrawer(menuFrame);
            }
        }
    }
}
