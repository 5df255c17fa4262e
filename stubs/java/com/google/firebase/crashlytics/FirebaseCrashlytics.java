// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics): while
// collection is enabled, an uncaught exception is written to the log with the custom keys, then
// handed on to the handler that was there before.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;
    private final Map<String, String> customKeys = new ConcurrentHashMap<>();
    private volatile boolean collectionEnabled = false;
    private boolean handlerInstalled = false;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        if (enabled && !handlerInstalled) {
            handlerInstalled = true;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                if (collectionEnabled)
                    Log.e(TAG, "Crash on " + thread.getName() + ", keys " + customKeys, throwable);
                if (previous != null)
                    previous.uncaughtException(thread, throwable);
            });
        }
    }

    public void setCustomKey(String key, String value) {
        // ConcurrentHashMap takes no nulls; an unset value is kept as "".
        customKeys.put(key, value != null ? value : "");
    }
}
