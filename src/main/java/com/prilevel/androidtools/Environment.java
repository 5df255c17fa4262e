package com.prilevel.androidtools;

/**
 * Process-wide flags, set by the application before anything reads them.
 */
public class Environment {
    public static boolean DEBUG = false;
}
