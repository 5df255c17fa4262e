package com.prilevel.androidtools;

import android.app.Application;

/**
 * Base application: logging follows Environment.DEBUG from the start.
 */
public abstract class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setDebugger(Environment.DEBUG);
    }
}
