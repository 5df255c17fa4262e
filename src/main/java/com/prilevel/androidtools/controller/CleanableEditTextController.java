/*
 * Adds a tap-to-clear icon to an EditText in the start or end compound drawable slot. init
 * registers only a text watcher, so touch and focus handling take effect only once the caller sets
 * this controller as the view's touch and focus listener. The icon is shown while the view is
 * focused and has text, and hidden otherwise. A tap inside the icon area clears the text and
 * notifies the listener, and other touches go to an optional chained touch listener. isSkip lets
 * initIcon ignore the first call after this controller has itself rewritten the drawables.
 */
package com.prilevel.androidtools.controller;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.prilevel.androidtools.adapter.TextWatcherAdapter;

public class CleanableEditTextController implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcherAdapter.TextWatcherListener {

    public enum Location {
        /**
         * idx indexes getCompoundDrawablesRelative, whose slots are 0 start, 1 top, 2 end and 3
         * bottom.
         */
        START(0),
        END(2);

        private final int idx;

        Location(int idx) {
            this.idx = idx;
        }
    }

    /**
     * Set when setClearIconVisible replaces the drawables, and cleared by the next initIcon.
     */
    private boolean isSkip;
    private EditText view;
    private Location location;
    private Drawable drawable;
    private Listener listener;

    /**
     * Chained listeners receive the events this controller does not consume.
     */
    private View.OnTouchListener onTouchListener;
    private View.OnFocusChangeListener onFocusChangeListener;

    public CleanableEditTextController(EditText view) {
        this.location = Location.END;
        this.isSkip = false;
        this.view = view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setIconLocation(Location location) {
        this.location = location;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hit-testing only happens while the icon is actually displayed.
        if(getDisplayedDrawable() != null) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            // For END with width 400, right padding 16 and a 48 px icon, the hit area is x from
            // 336 to 400; for START it runs from 0 to left padding plus 48. The full view height
            // counts.
            int left = (location == Location.START) ? 0 : view.getWidth() - view.getPaddingRight() - drawable.getIntrinsicWidth();
            int right = (location == Location.START) ? view.getPaddingLeft() + drawable.getIntrinsicWidth() : view.getWidth();
            boolean tappedX = x >= left && x <= right &&
                    y >= 0 && y <= (view.getBottom() - view.getTop());

            if(tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setText("");

                    if (listener != null) {
                        listener.didClearText();
                    }
                }
                // Every event in the icon area is consumed, including DOWN, so the matching UP
                // arrives here; the text is cleared only on UP.
                return true;
            }
        }

        // Returns false when no chained listener exists, leaving default handling to the view.
        return onTouchListener != null && onTouchListener.onTouch(v, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            // Gaining focus shows the icon only if the text is non-empty.
            setClearIconVisible(!TextUtils.isEmpty(view.getText()));
        } else {
            setClearIconVisible(false);
        }

        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onTextChanged(EditText editText, String text) {
        // Text changes while unfocused, such as programmatic setText, leave the icon hidden.
        if(view.isFocused()) {
            setClearIconVisible(!TextUtils.isEmpty(text));
        }

    }

    public void init(int minimumViewHeight) {
        // Order matters: initIcon reads the icon from its slot before setClearIconVisible(false)
        // removes it from there.
        view.addTextChangedListener(new TextWatcherAdapter(view, this));
        initIcon(minimumViewHeight);
        setClearIconVisible(false);
    }

    public void initIcon(int minimumViewHeight) {
        if(!isSkip) {
            drawable = (location == null) ? null : view.getCompoundDrawablesRelative()[location.idx];

            if(drawable == null) {
                // Falls back to a platform drawable when the slot is empty or no location is set.
                drawable = ContextCompat.getDrawable(view.getContext(), android.R.drawable.presence_offline);
            }

            // Bounds are required because setCompoundDrawablesRelative uses the drawable's own
            // bounds, not its intrinsic size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // For example, padding 8 + icon 48 + padding 8 gives 64, so the minimum height is
            // raised to 64 if the given minimum is smaller.
            int actualHeight = view.getPaddingTop() + drawable.getIntrinsicHeight() + view.getPaddingBottom();

            if (minimumViewHeight < actualHeight) {
                view.setMinimumHeight(actualHeight);
            }
        }
        // Reset whether or not the capture was skipped, so only one call is ignored.
        isSkip = false;
    }

    private Drawable getDisplayedDrawable() {
        return (location != null) ? view.getCompoundDrawablesRelative()[location.idx] : null;
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = view.getCompoundDrawablesRelative();
        // The drawables are only rewritten when the requested state differs from what is currently
        // displayed.
        if(visible != (getDisplayedDrawable() != null)) {
            Drawable displayedDrawable = (visible) ? drawable : null;
            isSkip = true;

            // Only the slot chosen by location is swapped, and the other three drawables are
            // passed back unchanged.
            view.setCompoundDrawablesRelative(location == Location.START ? displayedDrawable : drawables[0],
                    drawables[1],
                    location != Location.END ? drawables[2] : displayedDrawable,
                    drawables[3]);
        }
    }

    // Define clear text callback
    public interface Listener {
        void didClearText();
    }
}
