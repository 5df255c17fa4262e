package com.prilevel.androidtools.interfaces;

/**
 * Implemented by the app's fragment enum. toString() is the fragment tag and back-stack name.
 */
public interface FRAGMENT {
    int ordinal();
}
