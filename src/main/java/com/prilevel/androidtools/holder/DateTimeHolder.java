package com.prilevel.androidtools.holder;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A point in time in the default time zone. JsonBuilders writes and reads it as epoch
 * milliseconds.
 */
public class DateTimeHolder {
    private final Calendar calendar;

    public DateTimeHolder() {
        calendar = Calendar.getInstance();
    }

    public DateTimeHolder(long millis) {
        this();
        calendar.setTimeInMillis(millis);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Calendar.add on the held time, e.g. add(Calendar.DAY_OF_MONTH, 1) for the same time tomorrow.
     */
    public DateTimeHolder add(int calendarField, int amount) {
        calendar.add(calendarField, amount);
        return this;
    }

    /**
     * Short date of the default locale.
     */
    public String getDateString() {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime());
    }

    /**
     * Short time of the default locale.
     */
    public String getTimeString() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
    }
}
