/*
 * Requests the income report for the finances filter and draws one row per report entry, each with
 * a bar sized against the largest value. onViewCreated shows the progress indicator and sends the
 * request. The answer's callback draws the rows, and the status callback stops the progress.
 * showBars rebuilds the whole list on every call and reads the layout that onCreateView stored in
 * main.
 */
package org.zennodor.android.fragment.statistics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.network.HttpHelper;

import java.util.List;

import org.zennodor.R;
import org.zennodor.android.fragment.MainFragment;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.answer.socketproxy.StatReportAnswer;
import org.zennodor.http.request.StatReportRequest;

/**
 * Income per interval of the filter's range, one horizontal bar per interval, scaled to the
 * largest income.
 */
public class FinancesGraphIncomeFragment extends MainFragment {

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.FINANCES_GRAPH_INCOME;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main is the inherited field that showBars later searches, so it has to be set here
        // before the request is sent in onViewCreated.
        main = inflater.inflate(R.layout.fragment_finances_graph_income, container, false);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        startProgress();

        Context context = requireContext();
        // The filter is built with the INCOME stat type, so the rows in the answer are income
        // values for the filter's intervals.
        HttpHelper.getInstance().call(context,
                new StatReportRequest(context, FinancesFragment.getFilter(this, EnumConstants.DRIVER_STAT_TYPE.INCOME)),
                new StatReportAnswer(context, holder -> {
                    // The answer can arrive after the fragment's view is gone, and then the rows
                    // are not drawn.
                    if (getView() != null)
                        showBars(holder.getData().getContent());
                }, status -> stopProgress()));
    }

    private void showBars(List<StatReportAnswer.Row> rows) {
        LinearLayout listBars = main.findViewById(R.id.listBars);
        // Removes the rows of any earlier answer, so a second call does not append a second set.
        listBars.removeAllViews();
        main.findViewById(R.id.viewEmpty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);

        // max starts at 0, so a negative value can never become the maximum. If every value is 0
        // or below, max stays 0 and every share is 0.
        double max = 0;
        for (StatReportAnswer.Row row : rows)
            max = Math.max(max, row.getValue());

        LayoutInflater inflater = LayoutInflater.from(listBars.getContext());
        for (StatReportAnswer.Row row : rows) {
            View item = inflater.inflate(R.layout.list_item_finances_bar, listBars, false);
            ((TextView) item.findViewById(R.id.textDate)).setText(new DateTimeHolder(row.getTime()).getDateString());
            ((TextView) item.findViewById(R.id.textPrice)).setText(functions.formatPrice(row.getValue()));

            // The bar and the space after it share the row: their weights add up to 1.
            float share = max > 0 ? (float) (Math.max(row.getValue(), 0) / max) : 0;
            ((LinearLayout.LayoutParams) item.findViewById(R.id.viewBar).getLayoutParams()).weight = share;
            ((LinearLayout.LayoutParams) item.findViewById(R.id.viewBarSpace).getLayoutParams()).weight = 1 - share;

            // Example: values 50, 200 and -10 give max 200 and shares 0.25, 1 and 0, because the
            // negative value is clamped to 0 before dividing.
            listBars.addView(item);
        }
    }
}
