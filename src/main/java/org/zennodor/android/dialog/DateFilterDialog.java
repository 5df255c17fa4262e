/*
 * A dialog that edits a Filter's date range and, where the filter uses them, its interval and
 * driver stat type. show wires the caller's Consumer into DialogParamsHolder as the OK result.
 * onCreateDialog reads the init filter, copies its dates into the two Calendar fields and builds
 * the views. pickDate edits those Calendars in place, and getFilter turns them into whole days and
 * a new Filter when OK is pressed.
 */
package org.zennodor.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.interfaces.DIALOG_MODE;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.holder.Filter;

/**
 * Picks a date range, and for the finances screens also an interval and a stat type. The current
 * Filter comes as the init value (null: today only); the interval and stat type choices are shown
 * only when that filter has them set. The confirmed Filter goes back through onDialogResult.
 */
public class DateFilterDialog extends MainDialog {
    /**
     * Both start at the current moment and are overwritten from the filter when one is given. The
     * pickers then change them in place.
     */
    private final Calendar dateFrom = Calendar.getInstance();
    private final Calendar dateTo = Calendar.getInstance();

    /**
     * The init filter, or null. getFilter copies fields from it and uses it to decide which
     * spinners to read.
     */
    private Filter filter;
    private TextView textDateFrom;
    private TextView textDateTo;
    private Spinner spinnerInterval;
    private Spinner spinnerStatType;

    /**
     * Opens the dialog over a screen with its current filter; the confirmed Filter goes to onFilter.
     */
    public static void show(Fragment fragment, Filter filter, Consumer<Filter> onFilter) {
        DialogFragmentController.make(new DialogParamsHolder()
                        .setMode(EnumConstants.DIALOG_MODE.DATE_FILTER)
                        .setTitle(fragment.getString(R.string.frag_title_date_filter))
                        .setInitValue(filter)
                        .setOnDialogResult(new com.prilevel.androidtools.holder.DialogParamsHolder.OnDialogResult() {
                            @Override
                            public void showResult(DIALOG_MODE mode, Object result) {
                                // The result is the Filter that getFilter built when OK was
                                // pressed.
                                onFilter.accept((Filter) result);
                            }

                            @Override
                            public void cancel(DIALOG_MODE mode) {

                            }
                        }), fragment.getChildFragmentManager())
                .show();
    }

    /**
     * The filter's date range as the screens show it.
     */
    public static String getRangeText(Context context, Filter filter) {
        // Both ends are shown as dates only, so a range built by getFilter shows its first and
        // last day.
        return context.getString(R.string.frag_template_date_range,
                new DateTimeHolder(filter.getTimeFrom()).getDateString(),
                new DateTimeHolder(filter.getTimeTo()).getDateString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            Context context = requireContext();

            // Inflated with a null parent because AlertDialog supplies the parent through setView;
            // the lint warning is suppressed for that reason.
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_date_filter, null);

            // The cast requires the init value to be a Filter or null.
            filter = (Filter) getDialogParams().getInitValue();

            textDateFrom = v.findViewById(R.id.textDateFrom);
            textDateTo = v.findViewById(R.id.textDateTo);
            spinnerInterval = v.findViewById(R.id.spinnerInterval);
            spinnerStatType = v.findViewById(R.id.spinnerStatType);

            // Must follow the findViewById calls, since setUpDialog writes to these views.
            setUpDialog(context, v);

            builder.setTitle(getDialogParams().getTitle());
            builder.setView(v);
            // getFilter runs only when OK is pressed, reading the spinners and Calendars as they
            // are at that moment.
            builder.setPositiveButton(R.string.ok, (dialog, which) ->
                    getDialogParams().getOnDialogResult().showResult(getMode(), getFilter()));
            // With a null listener the button only dismisses the dialog.
            builder.setNegativeButton(R.string.close, null);
        }

        return builder.create();
    }

    private void setUpDialog(Context context, View view) {
        if (filter != null) {
            // With no filter, both Calendars keep the current time, so the range is today to
            // today.
            dateFrom.setTimeInMillis(filter.getTimeFrom());
            dateTo.setTimeInMillis(filter.getTimeTo());
        }

        showDates();

        textDateFrom.setOnClickListener(v -> pickDate(context, dateFrom, true));
        textDateTo.setOnClickListener(v -> pickDate(context, dateTo, false));

        // A null interval or stat type in the filter hides that choice, and getFilter then leaves
        // the field unset too.
        boolean hasInterval = filter != null && filter.getInterval() != null;
        boolean hasStatType = filter != null && filter.getDriverStatType() != null;

        view.findViewById(R.id.layoutInterval).setVisibility(hasInterval ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.layoutStatType).setVisibility(hasStatType ? View.VISIBLE : View.GONE);

        if (hasInterval) {
            // The selection is the enum ordinal, which matches the spinner position because the
            // titles are added in values() order.
            setUpSpinner(context, spinnerInterval, EnumConstants.INTERVAL.values(), filter.getInterval().ordinal());
        }

        if (hasStatType) {
            setUpSpinner(context, spinnerStatType, EnumConstants.DRIVER_STAT_TYPE.values(), filter.getDriverStatType().ordinal());
        }
    }

    /**
     * The start date cannot be set after the end date, nor the end date before the start date.
     */
    private void pickDate(Context context, Calendar date, boolean isFrom) {
        // The picker's month is zero-based like Calendar's, so it goes straight into set. The
        // Calendar's hour, minute and second are left as they were.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, (picker, year, month, day) -> {
            date.set(year, month, day);
            showDates();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        // The limit is read from the other Calendar when the picker opens. With the end on 10
        // March, the start picker allows no day after 10 March.
        if (isFrom) {
            datePickerDialog.getDatePicker().setMaxDate(dateTo.getTimeInMillis());
        } else {
            datePickerDialog.getDatePicker().setMinDate(dateFrom.getTimeInMillis());
        }

        datePickerDialog.show();
    }

    private void showDates() {
        textDateFrom.setText(new DateTimeHolder(dateFrom.getTimeInMillis()).getDateString());
        textDateTo.setText(new DateTimeHolder(dateTo.getTimeInMillis()).getDateString());
    }

    private void setUpSpinner(Context context, Spinner spinner, Enum<?>[] values, int selected) {
        List<String> titles = new ArrayList<>();

        // A value NAME_PART is shown as "Name part".
        for (Enum<?> value : values) {
            titles.add(Functions.getInstance().capitalize(value.name().toLowerCase(Locale.ROOT).replace('_', ' ')));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Without this, the spinner would show the first value instead of the filter's current
        // one.
        spinner.setSelection(selected);
    }

    /**
     * The range runs from the start of the first day to the end of the last one. Status and text
     * filter are kept from the init value; the page starts again.
     */
    private Filter getFilter() {
        // Clones leave the dialog's Calendars unchanged, so building the result does not shift the
        // picked dates.
        Calendar from = (Calendar) dateFrom.clone();
        // A start picked on 5 May at 14:20 becomes 5 May 00:00:00.000, and an end on 7 May becomes
        // 7 May 23:59:59.999. That covers three whole days in the device time zone.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);

        Calendar to = (Calendar) dateTo.clone();
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 999);

        Filter.FilterBuilder builder = Filter.builder()
                .timeFrom(from.getTimeInMillis())
                .timeTo(to.getTimeInMillis())
                .isPageChanged(true);

        // With no init filter, only the dates and the page flag are set on the builder.
        if (filter != null) {
            builder.status(filter.getStatus())
                    .isStatusInclusive(filter.isStatusInclusive())
                    .filter(filter.getFilter());

            if (filter.getInterval() != null) {
                // Read back by position, the reverse of the ordinal selection made in
                // setUpSpinner.
                builder.interval(EnumConstants.INTERVAL.values()[spinnerInterval.getSelectedItemPosition()]);
            }

            if (filter.getDriverStatType() != null) {
                builder.driverStatType(EnumConstants.DRIVER_STAT_TYPE.values()[spinnerStatType.getSelectedItemPosition()]);
            }
        }

        return builder.build();
    }
}
