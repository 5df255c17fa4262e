package org.zennodor.android.interfaces;

import android.os.SystemClock;
import android.view.View;

import org.zennodor.R;

/**
 * A click listener that ignores repeated clicks on the same view within CLICK_INTERVAL ms.
 */
public interface OnSingleClickListener extends View.OnClickListener {
    long CLICK_INTERVAL = 1000;

    void onSingleClick(View v);

    @Override
    default void onClick(View v) {
        // The time of the last accepted click is kept on the view, as a lambda has no state.
        Object last = v.getTag(R.id.tag_last_click);
        long now = SystemClock.elapsedRealtime();
        if (last instanceof Long && now - (Long) last < CLICK_INTERVAL) {
            return;
        }
        v.setTag(R.id.tag_last_click, now);
        onSingleClick(v);
    }
}
