package org.zennodor.android.holder;

import lombok.Getter;

/**
 * An order's fare: price and externalPrice per km (in and outside the city), stillPrice per hour of
 * waiting, minTripPrice the floor, boardingPrice and groupPrice added at the start.
 */
@Getter
public class PricesHolder {
    private double price;
    private double externalPrice;
    private double stillPrice;
    private double minTripPrice;
    private double boardingPrice;
    private double groupPrice;
}
