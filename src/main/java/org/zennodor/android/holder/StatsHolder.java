package org.zennodor.android.holder;

import lombok.Getter;

/**
 * The driver's statistics from the DRIVER_STATS dashboard; acceptance in percent.
 */
@Getter
public class StatsHolder {
    private int ordersCount;
    private int ordersCanceled;
    private double income;
    private double acceptance;
}
