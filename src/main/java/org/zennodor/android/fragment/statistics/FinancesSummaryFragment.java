/*
 * Shows the driver's credits and statistics each time the fragment starts, and then asks for fresh
 * dashboards. showStats reads only what the driver holder stores at that moment. It runs once
 * before the request and again in the request's callback, after the dashboards answer has
 * refreshed the stored statistics.
 */
package org.zennodor.android.fragment.statistics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zennodor.R;
import org.zennodor.android.fragment.MainFragment;
import org.zennodor.android.holder.StatsHolder;
import org.zennodor.constants.EnumConstants;

/**
 * The driver's credits and statistics. The stored values show at once; the dashboards request
 * then refreshes the statistics.
 */
public class FinancesSummaryFragment extends MainFragment {

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.FINANCES_SUMMARY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main is the inherited field that showStats reads. It must be set here before onStart
        // runs.
        main = inflater.inflate(R.layout.fragment_finances_summary, container, false);

        return main;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Draws the stored values first, so the screen has content while the dashboards request is
        // pending.
        showStats();

        startProgress();
        // getDashboards is inherited. The callback redraws only while the fragment still has a
        // view, since main would otherwise belong to a destroyed layout.
        getDashboards(requireContext(), holder -> {
            if (getView() != null)
                showStats();
        });
    }

    private void showStats() {
        ((TextView) main.findViewById(R.id.textCredits)).setText(functions.getPrice(getDriver().getDriverInfo().getCredits()));

        // Without a dashboards answer yet there are no statistics to show.
        StatsHolder stats = getDriver().getStats();
        // The statistic texts below are only set when stats exist, so with null they keep whatever
        // the layout or an earlier call left, hidden inside the gone layout.
        main.findViewById(R.id.layoutStats).setVisibility(stats == null ? View.GONE : View.VISIBLE);
        if (stats != null) {
            ((TextView) main.findViewById(R.id.textOrdersCount)).setText(String.valueOf(stats.getOrdersCount()));
            ((TextView) main.findViewById(R.id.textOrdersCanceled)).setText(String.valueOf(stats.getOrdersCanceled()));
            ((TextView) main.findViewById(R.id.textIncome)).setText(functions.formatPrice(stats.getIncome()));
            ((TextView) main.findViewById(R.id.textAcceptance)).setText(functions.formatPercents(stats.getAcceptance()));
        }
    }
}
