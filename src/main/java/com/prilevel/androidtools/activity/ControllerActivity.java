package com.prilevel.androidtools.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.prilevel.androidtools.controller.FragmentController;
import com.prilevel.androidtools.network.TCPClient;

/**
 * Base activity with a drawer menu (menuFrame inside mainLayout), the fragment controller and a
 * progress bar. isActive is false from onStop; subclasses set it when they become active.
 */
public abstract class ControllerActivity<Menu extends FrameLayout> extends AppCompatActivity {
    protected Menu menuFrame;
    protected DrawerLayout mainLayout;
    protected ActionBarDrawerToggle menuToggle;
    protected FragmentController fragmentController = FragmentController.getInstance();
    protected boolean isActive;
    private ProgressBar progressBar;

    public abstract TCPClient<?, ?, ?> getTcpClient();

    public boolean isActive() {
        return isActive;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * With close true, it closes the drawer if it is open and returns whether it did. With close
     * false, it opens it and returns true.
     */
    public boolean menuToggle(boolean close) {
        if (close) {
            if (mainLayout.isDrawerOpen(menuFrame)) {
                mainLayout.closeDrawer(menuFrame);
                return true;
            }
            return false;
        }

        mainLayout.openDrawer(menuFrame);
        return true;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * May be called from any thread. Does nothing while no progress bar is set.
     */
    public void startProgress() {
        runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * May be called from any thread. Does nothing while no progress bar is set.
     */
    public void stopProgress() {
        runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
