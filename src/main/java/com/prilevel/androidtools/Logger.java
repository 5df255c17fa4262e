package com.prilevel.androidtools;

import android.util.Log;

/**
 * Wraps android.util.Log. Debug and info output is written only while the debugger flag is on;
 * errors are always written.
 */
public class Logger {
    private static final String TAG = "androidtools";
    private static boolean debugger = false;

    public static void setDebugger(boolean debugger) {
        Logger.debugger = debugger;
    }

    public static void d(String tag, String msg) {
        if (debugger) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debugger) {
            Log.i(tag, msg);
        }
    }

    public static void e(Throwable t) {
        Log.e(TAG, t.getMessage(), t);
    }
}
