package com.prilevel.androidtools.interfaces;

/**
 * Marker for the app's dialog mode enum.
 */
public interface DIALOG_MODE {
}
