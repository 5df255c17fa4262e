/*
 * Immutable value for one drawer menu row, filled once in the constructor and read through
 * getters.
 */
package com.prilevel.androidtools.holder;

import android.graphics.drawable.Drawable;

import androidx.annotation.StringRes;

/**
 * One row of MenuAdapter: id, icon (may be null), title and badge count.
 */
public class MenuItemHolder {
    private final long id;
    private final Drawable drawable;
    /**
     * A string resource id, not the text itself.
     */
    @StringRes
    private final int titleId;
    /**
     * Badge number for the row; the holder puts no range on it.
     */
    private final int count;

    public MenuItemHolder(long id, Drawable drawable, @StringRes int titleId, int count) {
        this.id = id;
        this.drawable = drawable;
        this.titleId = titleId;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @StringRes
    public int getTitleId() {
        return titleId;
    }

    public int getCount() {
        return count;
    }
}
