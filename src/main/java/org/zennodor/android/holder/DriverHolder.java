/*
 * Keeps the signed-in driver's session state. The constructor seeds it from two preference stores:
 * the language from the default preferences and the car id from loginPrefs. setCar keeps the
 * in-memory id and the stored "car_id" in step. getCar resolves that id against driverInfo's cars,
 * so it gives null until driverInfo is set.
 */
package org.zennodor.android.holder;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.prilevel.androidtools.controller.PreferencesController;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.R;
import org.zennodor.android.holder.order.OrdersHolder;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in driver: device, language, chosen car, account info, orders and session state.
 */
@Getter
@Setter
public class DriverHolder {
    private String deviceId;
    private String language;
    /**
     * Null means no car is chosen; the constructor never leaves it zero or negative.
     */
    private Integer carId;
    private DriverInfoHolder driverInfo;
    private final OrdersHolder orders = new OrdersHolder();
    private final List<TaximeterHolder> taximeters = new ArrayList<>();
    private PenaltyHolder penalty;
    private boolean isBreak;
    private StatsHolder stats;
    /**
     * The last negative status of the socket session, a decimal number.
     */
    private Object tag = 0;

    public DriverHolder(Context context) {
        // Uses the default_language string resource when no "language" key is stored.
        language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", context.getString(R.string.default_language));
        int car = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getInt("car_id", -1);
        // Only a positive id counts as a choice: the -1 default for a missing key and a stored 0
        // both become null.
        carId = car > 0 ? car : null;
    }

    public boolean isLoggedIn(Context context) {
        // Depends only on whether getOAuthToken returns non-null.
        return new PreferencesController(context).getOAuthToken() != null;
    }

    /**
     * Stores the chosen car id in loginPrefs "car_id"; null removes it.
     */
    public void setCar(Context context, Integer carId) {
        this.carId = carId;
        // Removing the key lets the constructor's -1 default, and so null, apply on the next
        // start.
        if (carId == null) {
            context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().remove("car_id").apply();
        } else {
            context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putInt("car_id", carId).apply();
        }
    }

    /**
     * The chosen car among the driver's cars, or null.
     */
    public CarHolder getCar() {
        // Without driverInfo the car list is unknown, so even a chosen id gives null.
        if (carId == null || driverInfo == null) {
            return null;
        }
        return driverInfo.getCars().stream().filter(car -> car.getId() == carId).findFirst().orElse(null);
    }

    public CityHolder getDriverCity() {
        // Gives a fresh empty CityHolder before driverInfo is set.
        return driverInfo == null ? new CityHolder() : driverInfo.getCity();
    }

    public String getBlockedReason() {
        // A null reason becomes "" so callers can test for emptiness directly.
        return driverInfo == null || driverInfo.getBlockedReason() == null ? "" : driverInfo.getBlockedReason();
    }
}
