/*
 * Shows the driver's past orders, fetched in pages of PAGE_SIZE under a date filter, and opens a
 * tapped order in ORDER_HISTORY. The order list, adapter, filter and paging state are fields that
 * outlive the view. onViewCreated therefore builds them and starts the first load only once; later
 * views rebind the same adapter. A scroll listener asks for page + 1 at the bottom of the list,
 * while a swipe refresh or a new filter loads page 0. load sets isLoading, and its answer updates
 * page and hasMore, which together gate further scroll loads.
 */
package org.zennodor.android.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.ui.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.dialog.DateFilterDialog;
import org.zennodor.android.fragment.SwipeFragment;
import org.zennodor.android.helper.RecyclerViewBuilder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.answer.socketproxy.order.OrdersHistoryAnswer;
import org.zennodor.http.holder.Filter;
import org.zennodor.http.request.order.OrdersHistoryRequest;
import org.zennodor.protocol.ConstantsProtocol;

/**
 * The driver's past orders in the filter's date range, loaded page by page as the list reaches
 * its end. Pulling down or a new filter starts again from the first page; a row opens that order.
 */
public class OrdersHistoryFragment extends SwipeFragment {
    /**
     * Sent as the page size. Each answer's row count is compared with it to decide whether another
     * page may exist.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Shared with the adapter as its backing list. load changes it in place and then notifies the
     * adapter.
     */
    private final List<OrderHolder> orders = new ArrayList<>();
    private OrdersHistoryAdapter adapter;
    private Filter filter;
    /**
     * The last page loaded successfully; the next scroll load asks for page + 1.
     */
    private int page = 0;
    /**
     * isLoading blocks overlapping scroll loads while a request is open. hasMore turns false after
     * a short page, so scrolling stops asking for more.
     */
    private boolean isLoading = false, hasMore = true;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDERS_HISTORY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_orders_history, container, false);
        main = super.onCreateView(inflater, container, savedInstanceState);

        setTitle(R.string.frag_title_orders_history);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A null adapter marks the first view creation. On later views, the kept list and filter
        // are reused and no load starts.
        boolean isNew = adapter == null;
        if (isNew) {
            adapter = new OrdersHistoryAdapter(orders, this::openOrder);
            // Only timeFrom is set; timeTo stays unset. The int day count is multiplied by the
            // long DAY_IN_MILLIS in long arithmetic. For example, 7 days gives now − 604,800,000
            // ms.
            filter = Filter.builder()
                    .timeFrom(System.currentTimeMillis() - getResources().getInteger(R.integer.frag_filter_default_days) * DateUtils.DAY_IN_MILLIS)
                    .build();
        }

        RecyclerView list = view.findViewById(R.id.listView);
        new RecyclerViewBuilder().build(requireContext(), list, view.findViewById(R.id.viewEmpty), R.drawable.divider_orders, adapter);
        // A new listener is added for each new list view. dy > 0 limits it to downward scrolls,
        // and hasMore and isLoading stop repeated requests.
        list.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                // The next page is asked for once the list cannot scroll further down.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && hasMore && !isLoading)
                    load(page + 1);
            }
        });

        getSwipeRefreshLayout().setView(list);
        // A refresh always starts from page 0, and its answer replaces the whole list.
        getSwipeRefreshLayout().setOnRefreshListener(() -> load(0));

        view.findViewById(R.id.btnFilter).setOnClickListener(v -> showFilter());
        showFilterText(view);

        if (isNew)
            load(0);
    }

    private void showFilterText(View view) {
        TextView textFilter = view.findViewById(R.id.textFilter);
        textFilter.setText(DateFilterDialog.getRangeText(requireContext(), filter));
    }

    private void showFilter() {
        // The dialog's result replaces the filter even when there is no view. The filter text and
        // the reload wait for a view to exist.
        DateFilterDialog.show(this, filter, result -> {
            filter = result;
            if (getView() != null) {
                showFilterText(getView());
                load(0);
            }
        });
    }

    /**
     * Page 0 replaces the list; a later page is appended. A page shorter than PAGE_SIZE is the
     * last one.
     */
    private void load(int page) {
        // Set before the request and cleared only in the status callback, so the scroll listener
        // starts no second load in between.
        isLoading = true;
        startProgress();

        Context context = requireContext();
        HttpHelper.getInstance().call(context,
                new OrdersHistoryRequest(context, filter, page, PAGE_SIZE),
                new OrdersHistoryAnswer(context, holder -> {
                    List<OrderHolder> content = holder.getData().getContent();

                    // Example: page 0 answering 20 rows replaces the list, and sets page = 0 and
                    // hasMore = true. Page 1 answering 7 rows appends them for 27 rows in total,
                    // and sets page = 1 and hasMore = false.
                    if (page == 0)
                        orders.clear();
                    orders.addAll(content);
                    adapter.notifyDataSetChanged();

                    this.page = page;
                    hasMore = content.size() == PAGE_SIZE;
                }, status -> {
                    isLoading = false;
                    stopProgress();

                    // The swipe layout is touched only while a view exists, because the answer may
                    // arrive after the view is gone.
                    if (getView() != null)
                        getSwipeRefreshLayout().setRefreshing(false);
                }));
    }

    /**
     * Opens ORDER_HISTORY with the order's id under KEY_CURRENT_ORDER_ID, the argument that
     * fragment reads to request its GPS data.
     */
    private void openOrder(OrderHolder order) {
        FragmentActivity activity = requireActivity();

        Bundle bundle = new Bundle();
        bundle.putString(MainConstants.KEY_CURRENT_ORDER_ID, order.getId());

        fragmentController.changeFragment(activity,
                fragmentController.getFragment(activity, EnumConstants.FRAGMENT.ORDER_HISTORY, bundle, true, false),
                EnumConstants.FRAGMENT.ORDER_HISTORY,
                true);
    }

    private interface OnOrderClick {
        void onClick(OrderHolder order);
    }

    /**
     * Binds each OrderHolder to list_item_order_history: date, time, pickup address, price and a
     * status label.
     */
    private static class OrdersHistoryAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<OrdersHistoryAdapter.ViewHolder> {
        private final List<OrderHolder> list;
        private final OnOrderClick onClick;

        OrdersHistoryAdapter(List<OrderHolder> list, OnOrderClick onClick) {
            this.list = list;
            this.onClick = onClick;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            OrderHolder order = list.get(position);
            DateTimeHolder dateTime = new DateTimeHolder(order.getArrivalTime());

            holder.textDate.setText(dateTime.getDateString());
            holder.textTime.setText(dateTime.getTimeString());
            holder.textAddress.setText(order.getAddressFrom().getAddressFull());
            // Shows the order's price only, without the estimate fallback that the detail view
            // uses.
            holder.textPrice.setText(Functions.getInstance().formatPrice(order.getPrice()));
            // Any status other than ORDER_CANCELED is labelled completed.
            holder.textStatus.setText(order.getStatus().getCurrent() == ConstantsProtocol.ORDER_STATUS.ORDER_CANCELED ?
                    R.string.frag_status_canceled : R.string.frag_status_completed);
            // The listener is replaced on each bind, so a recycled row opens the order it
            // currently shows.
            holder.itemView.setOnClickListener(v -> onClick.onClick(order));
        }

        static class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
            private final TextView textDate, textTime, textAddress, textPrice, textStatus;

            ViewHolder(View view) {
                super(view);
                textDate = view.findViewById(R.id.textDate);
                textTime = view.findViewById(R.id.textTime);
                textAddress = view.findViewById(R.id.textAddress);
                textPrice = view.findViewById(R.id.textPrice);
                textStatus = view.findViewById(R.id.textStatus);
            }
        }
    }
}
