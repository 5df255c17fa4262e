/*
 * Defines integer status codes used to classify results. As compile-time int constants they can
 * serve as switch labels, as Functions.isCriticalStatus does to pick which codes are critical.
 */
package org.zennodor;

public class StatusCodes {

    // Driver error codes
    public static final int UNKNOWN = -1;
    public static final int NO_ERROR = 0;
    public static final int SERVER = 1;
    public static final int INITIALIZE = 2;
    public static final int MAINTENANCE = 4;
    public static final int BAD_USERNAME_PASSWORD = 5;
    public static final int USERNAME_BLOCKED = 6;
    public static final int DRIVER_NOT_REGISTERED = 9;
    public static final int DRIVER_BLOCKED = 10;
    public static final int VERSION_TOO_OLD = 11;
    public static final int NO_ACTION = 12;
    public static final int ORDER_NOT_EXISTS = 13;
    public static final int HAS_ACTIVE_ORDER = 14;
    public static final int DRIVER_OUT_OF_CREDITS = 18;
    public static final int SESSION_EXPIRED = 20;
    public static final int DEVICE_NOT_REGISTERED = 30;
    public static final int WORKER_NOT_EXISTS = 32;
    public static final int WORKER_BLOCKED = 33;
    public static final int CODE_NOT_MATCH = 34;
    public static final int CAR_BLOCKED = 36;
    public static final int CAR_NOT_EXISTS = 37;
    public static final int DRIVER_CREDITS_TOO_LOW = 40;
    /**
     * The values are not in numeric order and many numbers are unused, so check every existing
     * value before adding a code to avoid a duplicate.
     */
    public static final int DRIVER_ORDER_CANCEL_PENALTY = 23;
    public static final int WRONG_AMOUNT = 25;
    public static final int BREAK_UNAVAILABLE = 46;


    // Coupon error codes
    public static final int COUPON_NOT_EXISTS = 39;
    /**
     * Coupon codes share one number space with the driver codes, so a new value must not collide
     * with either group.
     */
    public static final int COUPON_DAILY_LIMIT = 45;
}
