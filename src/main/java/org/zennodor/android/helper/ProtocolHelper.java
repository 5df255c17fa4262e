package org.zennodor.android.helper;

import static com.prilevel.androidtools.tools.JsonFunctions.getDouble;
import static com.prilevel.androidtools.tools.JsonFunctions.getJsonObject;
import static com.prilevel.androidtools.tools.JsonFunctions.getLong;
import static com.prilevel.androidtools.tools.JsonFunctions.getString;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.tools.JsonBuilders;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.R;
import org.zennodor.StatusCodes;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.holder.CarHolder;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.android.holder.DriverInfoHolder;
import org.zennodor.android.holder.PenaltyHolder;
import org.zennodor.android.holder.TaximeterHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.MainConstants;
import org.zennodor.db.MainDBAdapter;

/**
 * Reads the server's driver data into the driver and the database.
 */
public class ProtocolHelper {
    private final Context context;
    private final DriverHolder driver;
    private final Gson gson = JsonBuilders.getInstance().getAdapter();

    public ProtocolHelper(Context context, DriverHolder driver) {
        this.context = context;
        this.driver = driver;
    }

    /**
     * With keepCar the chosen car id stays as it is (the session's data refresh). Without it (after
     * sign-in) a driver with a single car gets that car, and a stored car id that is not among the
     * cars is cleared.
     */
    public void setDriverInfo(JsonObject driverInfo, JsonArray cars, boolean keepCar) {
        DriverInfoHolder info = gson.fromJson(driverInfo, DriverInfoHolder.class);
        List<CarHolder> carList = cars != null ? gson.fromJson(cars, new TypeToken<List<CarHolder>>() {
        }.getType()) : new ArrayList<>();
        info.setCars(carList);
        driver.setDriverInfo(info);

        if (!keepCar) {
            if (carList.size() == 1)
                driver.setCar(context, carList.get(0).getId());
            else if (driver.getCar() == null)
                driver.setCar(context, null);
        }
    }

    public List<TaximeterHolder> getTaximeters(JsonArray taximeters) {
        if (taximeters == null)
            return new ArrayList<>();
        return gson.fromJson(taximeters, new TypeToken<List<TaximeterHolder>>() {
        }.getType());
    }

    public PenaltyHolder getPenalty(JsonObject penalty) {
        return gson.fromJson(penalty, PenaltyHolder.class);
    }

    /**
     * Stores the news items not stored yet; returns the number of unread news.
     */
    public long writeToDBNews(MainDBAdapter mainDBAdapter, JsonArray news) {
        for (int i = 0; i < news.size(); i++) {
            JsonObject item = getJsonObject(news, i);
            mainDBAdapter.createRecordNews(getLong(item, "id"), getString(item, "title"),
                    getString(item, "text"), getLong(item, "date"));
        }
        return mainDBAdapter.getNewsCount();
    }

    /**
     * The next dashboards request asks only for news after this time; null keeps the stored one.
     */
    public void saveNewsDate(Long newsDate) {
        if (newsDate != null)
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(MainConstants.KEY_NEWS_DATE, newsDate).apply();
    }

    public void setPrices(TaximeterHolder taximeter, JsonObject prices) {
        taximeter.setBoardingPrice(getDouble(prices, "boardingPrice"));
        taximeter.setPrice(getDouble(prices, "price"));
        taximeter.setExternalPrice(getDouble(prices, "externalPrice"));
        taximeter.setStillPrice(getDouble(prices, "stillPrice"));
    }

    /**
     * For the cancel-penalty status, the message says until when the penalty lasts; other
     * statuses give "".
     */
    public String getPenaltyMessage(int status) {
        PenaltyHolder penalty = driver.getPenalty();
        if (status == StatusCodes.DRIVER_ORDER_CANCEL_PENALTY && penalty != null && penalty.getTime() > 0)
            return context.getString(R.string.error_canceled_order_penalty, new DateTimeHolder(penalty.getTime()).getTimeString());
        return "";
    }

    /**
     * Starts the fare meter when the order's client has boarded, and stops it (reset: drop its
     * order) once the order it meters has left that state.
     */
    public void checkPriceCalculator(OrderHolder order, boolean reset) {
        PriceCalculatorController calculator = PriceCalculatorController.getInstance();
        boolean isCurrent = calculator.getOrder() != null && calculator.getOrder().getId().equals(order.getId());

        if (order.getStatus().isClientBoarded()) {
            if (!isCurrent)
                calculator.reset(order, StaticVariables.getLocation());
            calculator.start();
        } else if (isCurrent && calculator.isRunning()) {
            calculator.stop(reset);
        }
    }
}
