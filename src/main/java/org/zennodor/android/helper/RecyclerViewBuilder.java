/*
 * Configures a vertical list and keeps an optional empty view in step with the adapter. The
 * shorter build derives the empty view's starting visibility from the adapter's current item count
 * and delegates to the longer one. The longer one sets a linear layout manager, a vertical divider
 * and the adapter, then registers an observer that recomputes the empty view's visibility whenever
 * the adapter reports changes.
 */
package org.zennodor.android.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prilevel.androidtools.ui.RecyclerView;

/**
 * Sets up a vertical list: layout manager, divider, adapter and an optional empty view that is
 * shown while the adapter has no items.
 */
public class RecyclerViewBuilder {

    /**
     * The empty view starts visible when the adapter is empty.
     */
    public RecyclerView build(Context context, RecyclerView recyclerView, View emptyView, @DrawableRes int divider,
                              androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter) {
        // Example: an adapter with 0 items starts the empty view VISIBLE, and one with 3 items
        // starts it GONE.
        return build(context, recyclerView, emptyView, divider, adapter,
                adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The empty view starts with the given visibility and follows the adapter's changes after.
     */
    public RecyclerView build(Context context, RecyclerView recyclerView, View emptyView, @DrawableRes int divider,
                              androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter, int emptyViewVisibility) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // If the drawable resolves to null, the decoration keeps its own default divider instead.
        Drawable drawable = ContextCompat.getDrawable(context, divider);
        if (drawable != null) {
            itemDecoration.setDrawable(drawable);
        }
        // Each call adds one more decoration and, with an empty view, one more observer, so
        // building the same list twice stacks them.
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(adapter);

        // Without an empty view no observer is registered, and the visibility argument is ignored.
        if (emptyView != null) {
            emptyView.setVisibility(emptyViewVisibility);
            adapter.registerAdapterDataObserver(new EmptyViewObserver(emptyView, adapter));
        }

        return recyclerView;
    }

    /**
     * Only onChanged, inserts and removals are handled. These are the notifications that can
     * change the item count; range changes and moves leave it as it is.
     */
    private static class EmptyViewObserver extends androidx.recyclerview.widget.RecyclerView.AdapterDataObserver {
        private final View emptyView;
        private final androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter;

        EmptyViewObserver(View emptyView, androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter) {
            this.emptyView = emptyView;
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            // The count is read from the adapter at each notification rather than tracked, so it
            // holds after any mix of inserts and removals.
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    }
}
