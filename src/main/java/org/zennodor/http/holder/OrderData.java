package org.zennodor.http.holder;

import org.zennodor.android.holder.PenaltyHolder;

import lombok.Getter;

/**
 * Data of an order action answer: the order's status after the action, the status bit the action
 * set, the fare values the server holds, and the driver's penalty.
 */
@Getter
public class OrderData {
    private String orderId;
    private long orderStatus;
    private long orderNewStatus;
    private double orderPrice;
    private double orderPriceLeft;
    private double orderDistance;
    private double orderStillTime;
    private boolean isPayConfirmed;
    private boolean isReserved;
    private PenaltyHolder penalty;
}
