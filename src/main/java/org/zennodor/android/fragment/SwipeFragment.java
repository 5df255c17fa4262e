package org.zennodor.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for list screens with pull to refresh. The subclass inflates its layout into main before
 * calling onCreateView, which wraps it in the refresh layout.
 */
public abstract class SwipeFragment extends MainFragment {
    private RefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipeRefreshLayout = new RefreshLayout(inflater.getContext());
        swipeRefreshLayout.addView(main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return swipeRefreshLayout;
    }

    public RefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * The wrapped layout is not itself the scrolling view, so the pull gesture asks the list set
     * with setView whether it can still scroll up.
     */
    public static class RefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {
        private View view;

        public RefreshLayout(Context context) {
            super(context);
        }

        public void setView(View view) {
            this.view = view;
        }

        @Override
        public boolean canChildScrollUp() {
            if (view != null) {
                return view.canScrollVertically(-1);
            }

            return super.canChildScrollUp();
        }
    }
}
