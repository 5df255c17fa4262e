package com.prilevel.androidtools.adapter;

import android.widget.BaseAdapter;

/**
 * Base of the drawer menu adapters.
 */
public abstract class MainMenuAdapter extends BaseAdapter {
}
