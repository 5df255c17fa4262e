/*
 * Holds the app's server-tunable settings as static values that callers read through getters. Each
 * setting starts at a built-in default. load reads a key-to-string map from the database, parses
 * each entry with its default as fallback, scales some of the results and marks the class loaded.
 * The promotion URLs are stored as one string, which load splits into a list that it refills in
 * place. load also hands the debugger flag to the logging library, so logging follows the stored
 * configuration once load has run.
 */
package org.zennodor;

import com.prilevel.androidtools.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.zennodor.db.MainDBAdapter;

public class Configs {
    /**
     * Keys looked up in the map from MainDBAdapter.getConfigs. Each must match the stored key text
     * exactly; otherwise map.get yields null and load passes that null to the parser along with
     * the matching default.
     */
    public static final String ENCOURAGE_REPEAT_DELAY = "encourage_repeat_delay";
    public static final String PROMOTION_SHOW_DELAY = "promotion_show_delay";
    public static final String PROMOTION_CHANGE_DELAY = "promotion_change_delay";
    public static final String SHOW_DESTINATION_DISTANCE = "show_destination_distance";
    public static final String CODE_EXPIRE_DELAY = "code_expire_delay";
    public static final String PROMOTION_URLS = "promotion_urls";
    public static final String GPS_SERVICE_MAX_ACCURACY = "gps_service_max_accuracy";
    public static final String DRIVER_DISTANCE_SMART = "driver_distance_smart";
    public static final String DRIVER_DISTANCE_MAX = "driver_distance_max";
    public static final String DRIVER_ORDER_GPS_DELAY = "driver_order_gps_delay";
    public static final String ORDER_PRIOR_TAKE_TIME = "order_prior_take_time";
    public static final String ORDER_PRIOR_TAKE_TIME_THRESHOLD = "order_prior_take_time_threshold";
    public static final String ORDER_PRIOR_RESERVATION_LIMIT = "order_prior_reservation_limit";
    public static final String ORDER_PRIOR_RESERVATION_THRESHOLD = "order_prior_reservation_threshold";
    public static final String DRIVER_PAYMENT_AMOUNT_MIN = "driver_payment_amount_min";
    public static final String DRIVER_PAYMENT_AMOUNT_MAX = "driver_payment_amount_max";
    public static final String DEBUGGER = "debugger";
    /**
     * Defaults in stored units. load scales several of them the same way it scales database
     * values, so these figures are not always what the getters return after load.
     */
    private static final int ENCOURAGE_REPEAT_DELAY_DEFAULT = 15;
    private static final int PROMOTION_SHOW_DELAY_DEFAULT = 30;
    private static final int PROMOTION_CHANGE_DELAY_DEFAULT = 10;
    private static final int SHOW_DESTINATION_DISTANCE_DEFAULT = 5;
    private static final int CODE_EXPIRE_DELAY_DEFAULT = 120;
    private static final List<String> PROMOTION_URLS_DEFAULT = new ArrayList<>();
    private static final int GPS_SERVICE_MAX_ACCURACY_DEFAULT = 50;
    private static final int DRIVER_DISTANCE_SMART_DEFAULT = 10;
    private static final int DRIVER_DISTANCE_MAX_DEFAULT = 30;
    private static final int DRIVER_ORDER_GPS_DELAY_DEFAULT = 3000;
    private static final int ORDER_PRIOR_TAKE_TIME_DEFAULT = 30;
    private static final int ORDER_PRIOR_TAKE_TIME_THRESHOLD_DEFAULT = 60;
    private static final int ORDER_PRIOR_RESERVATION_LIMIT_DEFAULT = 1;
    private static final int ORDER_PRIOR_RESERVATION_THRESHOLD_DEFAULT = 90;
    private static final int DRIVER_PAYMENT_AMOUNT_MIN_DEFAULT = 5;
    private static final int DRIVER_PAYMENT_AMOUNT_MAX_DEFAULT = 99;
    private static final boolean DEBUGGER_DEFAULT = false;

    /**
     * Current values, which start at the unscaled defaults. load overwrites each one, so before
     * load the getters return these raw numbers, e.g. 15 for encourageRepeatDelay rather than
     * 15000.
     */
    private static int encourageRepeatDelay = ENCOURAGE_REPEAT_DELAY_DEFAULT;
    private static int promotionShowDelay = PROMOTION_SHOW_DELAY_DEFAULT;
    private static int promotionChangeDelay = PROMOTION_CHANGE_DELAY_DEFAULT;
    private static int showDestinationDistance = SHOW_DESTINATION_DISTANCE_DEFAULT;
    private static int codeExpireDelay = CODE_EXPIRE_DELAY_DEFAULT;
    /**
     * A list of its own, so refilling it in formatPromotionsList leaves the default list empty.
     */
    private static List<String> promotionUrls = new ArrayList<>(PROMOTION_URLS_DEFAULT);
    private static int gpsServiceMaxAccuracy = GPS_SERVICE_MAX_ACCURACY_DEFAULT;
    private static int driverDistanceSmart = DRIVER_DISTANCE_SMART_DEFAULT;
    private static int driverDistanceMax = DRIVER_DISTANCE_MAX_DEFAULT;
    private static int driverOrderGpsDelay = DRIVER_ORDER_GPS_DELAY_DEFAULT;
    private static int orderPriorTakeTime = ORDER_PRIOR_TAKE_TIME_DEFAULT;
    private static int orderPriorTakeTimeThreshold = ORDER_PRIOR_TAKE_TIME_THRESHOLD_DEFAULT;
    private static int orderPriorReservationLimit = ORDER_PRIOR_RESERVATION_LIMIT_DEFAULT;
    private static int orderPriorReservationThreshold = ORDER_PRIOR_RESERVATION_THRESHOLD_DEFAULT;
    private static int driverPaymentAmountMin = DRIVER_PAYMENT_AMOUNT_MIN_DEFAULT;
    private static int driverPaymentAmountMax = DRIVER_PAYMENT_AMOUNT_MAX_DEFAULT;
    private static boolean debugger = DEBUGGER_DEFAULT;

    /**
     * Set only at the end of load, after every field above has been assigned; nothing in this
     * class resets it.
     */
    private static boolean isLoaded = false;

    public static int getEncourageRepeatDelay() {
        return encourageRepeatDelay;
    }

    public static int getPromotionShowDelay() {
        return promotionShowDelay;
    }

    public static int getPromotionChangeDelay() {
        return promotionChangeDelay;
    }

    public static int getShowDestinationDistance() {
        return showDestinationDistance;
    }

    public static int getCodeExpireDelay() {
        return codeExpireDelay;
    }

    /**
     * Returns the live list, not a copy, so a later load clears and refills the very list a caller
     * may be holding.
     */
    public static List<String> getPromotionUrls() {
        return promotionUrls;
    }

    public static int getGpsServiceMaxAccuracy() {
        return gpsServiceMaxAccuracy;
    }

    public static int getDriverDistanceSmart() {
        return driverDistanceSmart;
    }

    public static int getDriverDistanceMax() {
        return driverDistanceMax;
    }

    public static int getDriverOrderGpsDelay() {
        return driverOrderGpsDelay;
    }

    public static int getOrderPriorTakeTime() {
        return orderPriorTakeTime;
    }

    public static int getOrderPriorTakeTimeThreshold() {
        return orderPriorTakeTimeThreshold;
    }

    public static int getOrderPriorReservationLimit() {
        return orderPriorReservationLimit;
    }

    public static int getOrderPriorReservationThreshold() {
        return orderPriorReservationThreshold;
    }

    public static int getDriverPaymentAmountMin() {
        return driverPaymentAmountMin;
    }

    public static int getDriverPaymentAmountMax() {
        return driverPaymentAmountMax;
    }

    public static boolean isDebugger() {
        return debugger;
    }

    public static boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Can be called again to re-read the stored values, and each call overwrites every field.
     */
    public static void load(final MainDBAdapter db) {
        Map<String, String> map = db.getConfigs();

        // Multiplied by 1000 after parsing, so a stored 15 or the default 15 gives 15000; the next
        // three settings get the same factor.
        encourageRepeatDelay = Functions.getInstance().toInt(map.get(ENCOURAGE_REPEAT_DELAY), ENCOURAGE_REPEAT_DELAY_DEFAULT) * 1000;
        promotionShowDelay = Functions.getInstance().toInt(map.get(PROMOTION_SHOW_DELAY), PROMOTION_SHOW_DELAY_DEFAULT) * 1000;
        promotionChangeDelay = Functions.getInstance().toInt(map.get(PROMOTION_CHANGE_DELAY), PROMOTION_CHANGE_DELAY_DEFAULT) * 1000;
        showDestinationDistance = Functions.getInstance().toInt(map.get(SHOW_DESTINATION_DISTANCE), SHOW_DESTINATION_DISTANCE_DEFAULT) * 1000;
        // Unlike the four settings above, kept as parsed, so the default stays 120.
        codeExpireDelay = Functions.getInstance().toInt(map.get(CODE_EXPIRE_DELAY), CODE_EXPIRE_DELAY_DEFAULT);
        // The fallback is the empty default list's text, "[]". formatPromotionsList strips that to
        // an empty string and so produces an empty list.
        formatPromotionsList(Functions.getInstance().toString(map.get(PROMOTION_URLS), PROMOTION_URLS_DEFAULT.toString()));
        // Taken as parsed with no scaling, like the next three settings.
        gpsServiceMaxAccuracy = Functions.getInstance().toInt(map.get(GPS_SERVICE_MAX_ACCURACY), GPS_SERVICE_MAX_ACCURACY_DEFAULT);
        driverDistanceSmart = Functions.getInstance().toInt(map.get(DRIVER_DISTANCE_SMART), DRIVER_DISTANCE_SMART_DEFAULT);
        driverDistanceMax = Functions.getInstance().toInt(map.get(DRIVER_DISTANCE_MAX), DRIVER_DISTANCE_MAX_DEFAULT);
        driverOrderGpsDelay = Functions.getInstance().toInt(map.get(DRIVER_ORDER_GPS_DELAY), DRIVER_ORDER_GPS_DELAY_DEFAULT);
        // Multiplied by 60000, so the default 30 becomes 1,800,000. The threshold below and the
        // reservation threshold get the same factor; the reservation limit does not.
        orderPriorTakeTime = Functions.getInstance().toInt(map.get(ORDER_PRIOR_TAKE_TIME), ORDER_PRIOR_TAKE_TIME_DEFAULT) * 60_000;
        orderPriorTakeTimeThreshold = Functions.getInstance().toInt(map.get(ORDER_PRIOR_TAKE_TIME_THRESHOLD), ORDER_PRIOR_TAKE_TIME_THRESHOLD_DEFAULT) * 60_000;
        orderPriorReservationLimit = Functions.getInstance().toInt(map.get(ORDER_PRIOR_RESERVATION_LIMIT), ORDER_PRIOR_RESERVATION_LIMIT_DEFAULT);
        orderPriorReservationThreshold = Functions.getInstance().toInt(map.get(ORDER_PRIOR_RESERVATION_THRESHOLD), ORDER_PRIOR_RESERVATION_THRESHOLD_DEFAULT) * 60_000;
        // The payment bounds stay as parsed. ErrorMessages formats them into the wrong-amount
        // message, which shows 5 and 99 by default.
        driverPaymentAmountMin = Functions.getInstance().toInt(map.get(DRIVER_PAYMENT_AMOUNT_MIN), DRIVER_PAYMENT_AMOUNT_MIN_DEFAULT);
        driverPaymentAmountMax = Functions.getInstance().toInt(map.get(DRIVER_PAYMENT_AMOUNT_MAX), DRIVER_PAYMENT_AMOUNT_MAX_DEFAULT);
        debugger = Functions.getInstance().toBoolean(map.get(DEBUGGER), DEBUGGER_DEFAULT);
        // Pushed to the logging library right after parsing, so logging switches on or off as soon
        // as this load runs.
        Logger.setDebugger(debugger);

        // Set last, so isLoaded turns true only once every value above has been assigned and the
        // logger updated.
        isLoaded = true;
    }

    /**
     * @param urls list of urls separated with comma
     */
    private static void formatPromotionsList(String urls) {
        // Strips JSON-array punctuation, so ["a","b"] becomes a,b and splits into [a, b]. Spaces
        // after commas stay in the entries. An empty value gives an empty list.
        urls = urls.replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
        // An empty string would split into one empty entry, hence the explicit empty array. A
        // value like a,,b still yields an empty middle entry, while split drops trailing empty
        // ones, so "a," gives just [a].
        String[] list = urls.isEmpty() ? new String[0] : urls.split(",");
        // Clears and refills the existing list instead of replacing it, so references obtained
        // from getPromotionUrls stay current.
        promotionUrls.clear();
        promotionUrls.addAll(Arrays.asList(list));
    }
}
