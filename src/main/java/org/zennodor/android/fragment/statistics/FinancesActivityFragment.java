/*
 * Loads the ACTIVITY stat report for the filter from FinancesFragment.getFilter, and lists its
 * rows with date, time, title and formatted value. The adapter is created with the fragment and
 * kept when the view is recreated. Each onViewCreated binds it to the new list and requests the
 * report again. The answer replaces the rows in place and redraws the list.
 */
package org.zennodor.android.fragment.statistics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.ui.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.fragment.MainFragment;
import org.zennodor.android.helper.RecyclerViewBuilder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.answer.socketproxy.StatReportAnswer;
import org.zennodor.http.request.StatReportRequest;

/**
 * The entries that changed the driver's balance in the filter's range: orders, payment codes and
 * the like, each with its amount.
 */
public class FinancesActivityFragment extends MainFragment {
    /**
     * Final and created once per fragment instance. The answer callback writes straight into its
     * list field.
     */
    private final ActivityAdapter adapter = new ActivityAdapter(new ArrayList<>());

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.FINANCES_ACTIVITY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_finances_activity, container, false);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView list = view.findViewById(R.id.listView);
        new RecyclerViewBuilder().build(requireContext(), list, view.findViewById(R.id.viewEmpty), R.drawable.divider_orders, adapter);

        // The progress started here is stopped by the status callback of the request below.
        startProgress();

        Context context = requireContext();
        // The filter carries the parent's time range and interval, with ACTIVITY set as its report
        // type.
        HttpHelper.getInstance().call(context,
                new StatReportRequest(context, FinancesFragment.getFilter(this, EnumConstants.DRIVER_STAT_TYPE.ACTIVITY)),
                new StatReportAnswer(context, holder -> {
                    // Clearing before addAll makes a repeated request replace the rows instead of
                    // appending to them.
                    adapter.list.clear();
                    adapter.list.addAll(holder.getData().getContent());
                    adapter.notifyDataSetChanged();
                }, status -> stopProgress()));
    }

    /**
     * Binds StatReportAnswer rows to list_item_finances_activity. Rows have no click handling.
     */
    private static class ActivityAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<ActivityAdapter.ViewHolder> {
        private final List<StatReportAnswer.Row> list;

        ActivityAdapter(List<StatReportAnswer.Row> list) {
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_finances_activity, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            StatReportAnswer.Row row = list.get(position);
            // The row time is split into separate date and time strings, as in the order lists.
            DateTimeHolder dateTime = new DateTimeHolder(row.getTime());

            holder.textDate.setText(dateTime.getDateString());
            holder.textTime.setText(dateTime.getTimeString());
            holder.textComment.setText(row.getTitle());
            // The value goes through the same price formatting used for orders.
            holder.textPrice.setText(Functions.getInstance().formatPrice(row.getValue()));
        }

        static class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
            private final TextView textDate, textTime, textComment, textPrice;

            ViewHolder(View view) {
                super(view);
                textDate = view.findViewById(R.id.textDate);
                textTime = view.findViewById(R.id.textTime);
                textComment = view.findViewById(R.id.textComment);
                textPrice = view.findViewById(R.id.textPrice);
            }
        }
    }
}
