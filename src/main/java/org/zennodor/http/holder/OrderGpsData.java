package org.zennodor.http.holder;

import java.util.List;

import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.interfaces.GpsData;

import lombok.Getter;

/**
 * A past order with the GPS points of its trip.
 */
@Getter
public class OrderGpsData {
    private OrderHolder order;
    private List<Point> points;

    @Getter
    public static class Point implements GpsData {
        private double lat;
        private double lng;
    }
}
