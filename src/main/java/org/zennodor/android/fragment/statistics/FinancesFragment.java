/*
 * Hosts three report tabs as child fragments in financesContainer, holds the date filter they
 * read, and opens the payment-code dialogs. The filter and the selected tab index are fields that
 * survive view recreation. A tab fragment reads the filter from this parent through the static
 * getFilter when it starts its request. Changing the tab or the filter replaces the child with a
 * new instance, which loads its report again under the current filter. Creating a payment code
 * runs the create dialog, and on its result, the preview dialog with the returned data.
 */
package org.zennodor.android.fragment.statistics;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.prilevel.androidtools.interfaces.DIALOG_MODE;

import org.zennodor.R;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.dialog.DateFilterDialog;
import org.zennodor.android.fragment.MainFragment;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.holder.ContentHolder;
import org.zennodor.http.holder.Filter;
import org.zennodor.http.holder.PaymentData;

/**
 * Finances: the summary, income graph and activity tabs as child fragments, the date filter they
 * share, and creating a payment code.
 */
public class FinancesFragment extends MainFragment {

    /**
     * Set on the first view creation and replaced by the filter dialog. The tabs read it through
     * getFilter.
     */
    private Filter filter;
    /**
     * 0 is summary, 1 is income graph and 2 is activity. These indexes match the order the tabs
     * are added in and the switch in showTab.
     */
    private int tab = 0;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.FINANCES;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_finances, container, false);

        setTitle(R.string.frag_title_finances);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (filter == null)
            filter = getDefaultFilter(this);

        TabLayout tabs = view.findViewById(R.id.tabs);
        // The stored tab is marked selected while the tabs are added, before the listener is
        // attached. Restoring the selection therefore does not replace the child fragment.
        tabs.addTab(tabs.newTab().setText(R.string.frag_tab_summary), tab == 0);
        tabs.addTab(tabs.newTab().setText(R.string.frag_tab_income), tab == 1);
        tabs.addTab(tabs.newTab().setText(R.string.frag_tab_activity), tab == 2);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selected) {
                tab = selected.getPosition();
                showTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab unselected) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab reselected) {

            }
        });

        view.findViewById(R.id.btnFilter).setOnClickListener(v -> showFilter());
        view.findViewById(R.id.btnPaymentCode).setOnClickListener(v -> showPaymentCodeCreate());

        showFilterText(view);
        // After view recreation, the child fragment manager may still hold the tab fragment. A new
        // one is added only when the container is empty.
        if (getChildFragmentManager().findFragmentById(R.id.financesContainer) == null)
            showTab();
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * The filter of the FinancesFragment holding this tab with the given report type, or the
     * default one when the tab is shown on its own.
     */
    static Filter getFilter(Fragment tab, EnumConstants.DRIVER_STAT_TYPE type) {
        // A tab without a FinancesFragment parent falls back to the default filter.
        Filter filter = tab.getParentFragment() instanceof FinancesFragment ?
                ((FinancesFragment) tab.getParentFragment()).getFilter() : getDefaultFilter(tab);

        // A new Filter is built instead of changing the parent's, so setting the report type never
        // alters the shared filter. Only the time range and interval are copied.
        return Filter.builder()
                .timeFrom(filter.getTimeFrom())
                .timeTo(filter.getTimeTo())
                .interval(filter.getInterval())
                .driverStatType(type)
                .build();
    }

    /**
     * The last days up to now, income by day. The interval is set, so the date filter dialog
     * offers it.
     */
    private static Filter getDefaultFilter(Fragment fragment) {
        // timeTo stays unset. If the resource gave 30, timeFrom would be now − 30 × 86,400,000 =
        // now − 2,592,000,000 ms, computed in long arithmetic.
        return Filter.builder()
                .timeFrom(System.currentTimeMillis() - fragment.getResources().getInteger(R.integer.frag_filter_default_days) * DateUtils.DAY_IN_MILLIS)
                .interval(EnumConstants.INTERVAL.DAY)
                .build();
    }

    private void showFilterText(View view) {
        TextView textFilter = view.findViewById(R.id.textFilter);
        textFilter.setText(DateFilterDialog.getRangeText(requireContext(), filter));
    }

    /**
     * A new tab fragment loads its report with the current filter.
     */
    private void showTab() {
        Fragment fragment;
        // Any index other than 1 or 2 falls back to the summary.
        switch (tab) {
            case 1:
                fragment = new FinancesGraphIncomeFragment();
                break;
            case 2:
                fragment = new FinancesActivityFragment();
                break;
            default:
                fragment = new FinancesSummaryFragment();
                break;
        }

        // commitAllowingStateLoss lets a filter result that arrives after the state is saved still
        // swap the tab. The swap is not kept in that saved state.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.financesContainer, fragment)
                .commitAllowingStateLoss();
    }

    private void showFilter() {
        // The filter is replaced even without a view. The text update and the tab reload wait for
        // a view to exist.
        DateFilterDialog.show(this, filter, result -> {
            filter = result;
            if (getView() != null) {
                showFilterText(getView());
                showTab();
            }
        });
    }

    /**
     * The result opens the preview only while the fragment is added, because the create dialog may
     * report after the fragment is detached.
     */
    private void showPaymentCodeCreate() {
        DialogFragmentController.make(new DialogParamsHolder()
                        .setMode(EnumConstants.DIALOG_MODE.PAYMENT_CODE_CREATE)
                        .setTitle(getString(R.string.frag_title_payment_code))
                        .setPositiveResId(R.string.frag_text_create)
                        .setNegativeResId(R.string.close)
                        .setOnDialogResult(new com.prilevel.androidtools.holder.DialogParamsHolder.OnDialogResult() {
                            @Override
                            @SuppressWarnings("unchecked")
                            public void showResult(DIALOG_MODE mode, Object result) {
                                // The create dialog hands over the answer's data; the preview
                                // dialog takes the PaymentData inside it as its tag.
                                if (isAdded())
                                    showPaymentCodePreview(((ContentHolder<PaymentData>) result).getContent());
                            }

                            @Override
                            public void cancel(DIALOG_MODE mode) {

                            }
                        }), getChildFragmentManager())
                .show();
    }

    /**
     * The PaymentData travels as the dialog tag. This dialog has only a close button and no result
     * callback.
     */
    private void showPaymentCodePreview(PaymentData paymentData) {
        DialogFragmentController.make(new DialogParamsHolder()
                        .setMode(EnumConstants.DIALOG_MODE.PAYMENT_CODE_PREVIEW)
                        .setTitle(getString(R.string.frag_title_payment_code))
                        .setMessage(getString(R.string.frag_msg_payment_code))
                        .setNegativeResId(R.string.close)
                        .setTag(paymentData), getChildFragmentManager())
                .show();
    }
}
