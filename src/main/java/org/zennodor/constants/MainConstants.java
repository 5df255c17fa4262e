/*
 * Shared constants: keys for stored or passed values, server endpoint paths, path segments, a
 * protocol line terminator and cancel-reason codes. Only DOMAIN and POLICY_URL are computed, once,
 * when the class is initialized; the rest are literals.
 */
package org.zennodor.constants;

import org.zennodor.BuildConfigHelper;

public class MainConstants {

    /**
     * Read from the BuildConfigHelper singleton at class initialization, so it cannot change while
     * the process runs.
     */
    public static final String DOMAIN = BuildConfigHelper.getInstance().getPolicyDomain();
    public static final String POLICY_ENDPOINT = "public/privacy-policy/driver";
    public static final String POLICY_URL = String.format("https://%s/%s", DOMAIN, POLICY_ENDPOINT);


    /**
     * Each key in this group is distinct from the others, so values stored under them cannot
     * collide.
     */
    public static final String KEY_FRAGMENT = "fragment";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_VERSION = "version";
    public static final String KEY_THEME = "theme";
    public static final String KEY_NEWS_DATE = "newsDate";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_CURRENT_ORDER_ID = "current_order_id";

    /**
     * Carriage return plus line feed.
     */
    public static final String PROTOCOL_CMD_END = "\r\n";

    /**
     * The two token paths differ ("/oauth/" versus "/oauth2/"), so they are not interchangeable.
     */
    public static final String GET_ACCESS_TOKEN = "/oauth/token";
    public static final String REFRESH_ACCESS_TOKEN = "/oauth2/token";

    public static final String USERINFO = "/api/userinfo";

    public static final String LOGOUT = "/oauth2/logout";

    public static final String GET_PASSWORD = "/get-password";

    public static final String TAXIMETER = "/api/driver/taximeter";
    /**
     * Values without a leading slash, such as this one and "confirm", "hide", "code" or "accept",
     * are bare segments rather than full endpoint paths.
     */
    public static final String ORDER_RESERVE = "reserve";

    public static final String SETTINGS = "/api/driver/settings";
    public static final String CAR = "/api/driver/car";


    public static final String ORDER = "/api/driver/order";
    public static final String PUBLIC_SOCKET_PROXY = "/api/public/socketProxy";
    public static final String SOCKET_PROXY = "/api/socketProxy";
    /**
     * Unlike most endpoints here, this path sits under "/api/client" rather than "/api/driver".
     */
    public static final String UPDATE_FCM_TOKEN = "/api/client/update-fcm-token";
    public static final String COUPON = "/api/driver/coupon";
    public static final String CONFIRM = "confirm";
    public static final String BREAK = "/api/driver/break";
    public static final String DEVICE_INFO = "/api/driver/device/info";
    public static final String ORDER_HIDE = "hide";
    public static final String DASHBOARDS = "/api/driver/dashboards";
    public static final String DRIVER_CAR_ID = "car_id";
    public static final String TAXI_ON_MAP = "/api/driver/taxi-on-map";
    public static final String STATIC_DATA = "/api/static-data";
    public static final String HEAT_MAP = "/api/driver/heat-map";
    public static final String STAT_REPORT = "/api/driver/report/stat";
    public static final String PAYMENT_CODE = "/api/driver/payment/code";
    public static final String ORDER_CODE = "code";
    public static final String ORDER_GPS_DATA = "gps-data";
    public static final String CAR_SELECT = "select";
    public static final String ORDER_DELAY = "delay";
    public static final int ATTRIBUTE_CLIENT_COMPANY = 1;
    /**
     * Four reason codes; the single waiting and drive codes below are both members of this array.
     */
    public static final String[] CANCEL_REASON_HIDE_ON_ENCOURAGE = {"TaxiBroken", "HugeTraffic", "NoClient", "ClientCanceled"};
    public static final String CANCEL_REASON_HIDE_ON_WAITING = "NoClient";
    public static final String CANCEL_REASON_HIDE_ON_DRIVE = "ClientCanceled";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_NAVIGATION = "navigation";
    public static final String ORDER_ACCEPT = "accept";
    public static final String ORDER_CANCEL = "cancel";
}
