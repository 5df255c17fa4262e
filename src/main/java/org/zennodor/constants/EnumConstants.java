package org.zennodor.constants;

/**
 * The app's enums. Ordinals of FRAGMENT travel in intents, so its order must not change.
 */
public class EnumConstants {

    public enum FRAGMENT implements com.prilevel.androidtools.interfaces.FRAGMENT {
        TAXI_ON_MAP, ORDERS_HISTORY, ORDERS_PRIOR, ORDER_HISTORY, ORDER_CURRENT, ORDER, PREFERENCES, TAXIMETERS, NEWS,
        FINANCES, FINANCES_SUMMARY, FINANCES_GRAPH_INCOME, FINANCES_ACTIVITY
    }

    public enum DIALOG_MODE implements com.prilevel.androidtools.interfaces.DIALOG_MODE {
        ERROR, SIMPLE_CONFIRM, SIMPLE_WARNING, CAR_SELECTION, DATE_FILTER, EDIT_TAXIMETER, ENTER_COUPON, TRIP_INFO,
        WAIT_PAY_CONFIRM, CODE_CONFIRM, GET_PASSWORD, CONFIRM_ORDER_PRIOR, PAYMENT_CODE_CREATE, PAYMENT_CODE_PREVIEW, POLICY
    }

    public enum SERVICE_STATUS {
        CONNECTING, NO_GPS, DONE, UNKNOWN
    }

    /**
     * The name() is the channel id, getId() the id of the notification shown on the channel.
     */
    public enum NOTIFICATION_CHANNEL {
        MAIN(1), SERVICE(2), ORDER_FORCE(3);

        private final int id;

        NOTIFICATION_CHANNEL(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Compared with the "type" of an FCM data message.
     */
    public enum FIREBASE_MESSAGE {
        NEWS
    }

    /**
     * Read from the "theme" preference (values day, night, auto).
     */
    public enum THEMES {
        DAY, NIGHT, AUTO
    }

    /**
     * Read from the "navigation" preference (values auto, waze); AUTO opens Google Maps navigation.
     */
    public enum NAVIGATION {
        AUTO, WAZE
    }

    /**
     * Dashboard types of the dashboards answer.
     */
    public enum DASHBOARDS {
        NEWS, DRIVER_STATS
    }

    /**
     * Speed units: KILOMETERS gives km/h, METERS m/s.
     */
    public enum UNITS {
        KILOMETERS, METERS
    }

    public enum INTERVAL {
        DAY, WEEK, MONTH
    }

    public enum DRIVER_STAT_TYPE {
        INCOME, ACTIVITY
    }
}
