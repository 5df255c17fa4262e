/*
 * Shows news items kept in the local database in a swipe-to-refresh list and refreshes them
 * through a dashboards request. onStart loads the stored news, then schedules readNewsTask, which
 * clears the new flag on shown items and saves that in the database after a configured delay. A
 * swipe or onStart sends the request, and when the server reports news the list is reloaded from
 * the database and the reset delay starts over. onStop cancels any pending reset.
 */
package org.zennodor.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.ui.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.R;
import org.zennodor.android.adapter.NewsAdapter;
import org.zennodor.android.helper.RecyclerViewBuilder;
import org.zennodor.android.holder.NewsHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.db.MainDBAdapter;
import org.zennodor.http.answer.socketproxy.DashboardsAnswer;
import org.zennodor.http.request.DashboardsRequest;

public class NewsFragment extends SwipeFragment {
    /**
     * Kept across view recreation, so a second onViewCreated reuses the existing items instead of
     * starting empty.
     */
    private NewsAdapter adapter;
    private final Object[] lock = new Object[0];
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uses requireContext, so it must not run after the fragment detaches; onStop removes it from
     * the handler.
     */
    private Runnable readNewsTask = () -> resetNews(requireContext());

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.NEWS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        main = inflater.inflate(R.layout.fragment_news, container, false);
        main = super.onCreateView(inflater, container, savedInstanceState);

        setTitle(R.string.title_news);

        return main;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {

        boolean isAdapterNull = adapter == null;
        // The first creation passes VISIBLE to the builder, and a reused adapter passes GONE.
        int visibility = isAdapterNull ? View.VISIBLE : View.GONE;

        if (isAdapterNull) {
            adapter = new NewsAdapter(new ArrayList<>());
        }

        fillData(view, visibility);
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = requireContext();
        MainDBAdapter dbAdapter = MainDBAdapter.getInstance(context);
        reloadAdapter(dbAdapter.getNews());

        if (dbAdapter.getNewsCount() > 0) {
            // news_reset_delay is in seconds; for example, a value of 5 posts the task 5000 ms
            // later.
            handler.postDelayed(readNewsTask, context.getResources().getInteger(R.integer.news_reset_delay) * 1000L);
        }

        // The first load uses the default animation duration, while a swipe refresh passes 0.
        getDashboards(context.getResources().getInteger(R.integer.animation_default));
    }

    @Override
    public void onStop() {
        super.onStop();

        handler.removeCallbacks(readNewsTask);
    }

    private void fillData(View layout, int visibility) {
        RecyclerViewBuilder recyclerViewBuilder = new RecyclerViewBuilder();

        RecyclerView newsList = layout.findViewById(R.id.listView);
        View viewEmpty = layout.findViewById(R.id.viewEmpty);

        recyclerViewBuilder.build(requireContext(), newsList, viewEmpty, R.drawable.divider_orders, adapter, visibility);
        newsList.setHasFixedSize(false);

        getSwipeRefreshLayout().setView(newsList);
        getSwipeRefreshLayout().setOnRefreshListener(() -> getDashboards(0));
    }

    private void reloadAdapter(List<NewsHolder> news) {
        synchronized (lock) {
            List<NewsHolder> items = adapter.getList();
            if (!isActive()
                    || (items.isEmpty() && items.size() == news.size())) {
                return;
            }

            RecyclerView newsList = main.findViewById(R.id.listView);
            newsList.scheduleLayoutAnimation();

            // Clearing and refilling the adapter's own list keeps the adapter pointing at the same
            // list object.
            items.clear();
            items.addAll(news);
            adapter.notifyDataSetChanged();
        }
    }

    private void resetNews(Context context) {
        if (!isActive()) {
            return;
        }

        List<NewsHolder> items = adapter.getList();
        for (int i = 0; i < items.size(); i ++) {
            NewsHolder news = items.get(i);

            // Only items still flagged as new are written to the database and redrawn, with the
            // item passed as the change payload.
            if (news.isNew()) {
                news.setNew(false);

                MainDBAdapter.getInstance(context).updateNewsStatus(news.getId());

                adapter.notifyItemChanged(i, news);
            }
        }
    }

    private void getDashboards(int animationDuration) {
        startProgress();

        Context context = requireContext();
        HttpHelper.getInstance().call(context, new DashboardsRequest(context),
                new DashboardsAnswer(context,
                getSocketServerInterfaces(),
                holder -> {
                    // Reloads from the database only when the answer reports a nonzero news count.
                    if (holder.getData().getContent().getNewsCount() > 0) {
                        MainDBAdapter dbAdapter = MainDBAdapter.getInstance(context);
                        reloadAdapter(dbAdapter.getNews());

                        if (isActive() && dbAdapter.getNewsCount() > 0) {
                            // Removing before posting keeps at most one pending reset and restarts
                            // its delay. An answer that comes after onStop posts none.
                            handler.removeCallbacks(readNewsTask);
                            handler.postDelayed(readNewsTask, context.getResources().getInteger(R.integer.news_reset_delay) * 1000L);
                        }
                    }
                },
                status -> {
                    stopProgress();

                    // Runs on completion whatever the result, so the swipe spinner and progress
                    // always stop.
                    getSwipeRefreshLayout().setRefreshing(false);
                }), animationDuration);
    }
}
