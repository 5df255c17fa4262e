package org.zennodor.protocol;

import static com.prilevel.androidtools.tools.JsonFunctions.getDouble;
import static com.prilevel.androidtools.tools.JsonFunctions.getJsonArray;
import static com.prilevel.androidtools.tools.JsonFunctions.getString;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prilevel.androidtools.tools.JsonBuilders;

import java.util.HashMap;
import java.util.Map;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.helper.InitializeHelper;
import org.zennodor.android.holder.CurrentCityHolder;
import org.zennodor.android.holder.DriverHolder;

/**
 * Turns the data of a server message into the result that the SocketClientInterfaces listeners of
 * that protocol name receive. The handlers run on the socket thread.
 */
public class AnswerProtocol {
    private static final Map<String, Protocol> protocols = new HashMap<>();

    public interface Protocol {
        Object answer(Context context, DriverHolder driver, int status, JsonElement data);
    }

    public static void load() {
        // The initialize data has the static-data shape plus the driver's orders.
        protocols.put("InitializeProtocol", (context, driver, status, data) -> {
            JsonObject jsonObject = data.getAsJsonObject();
            new InitializeHelper(context, jsonObject, driver).initialize(status);
            JsonArray orders = getJsonArray(jsonObject, "orders");
            if (orders != null)
                driver.getOrders().set(orders);
            return jsonObject;
        });
        // The result is an Intent whose extras name the offered and the prior order, if any.
        protocols.put("OrdersListProtocol", (context, driver, status, data) -> {
            JsonObject jsonObject = data.getAsJsonObject();
            driver.getOrders().set(getJsonArray(jsonObject, "orders"));
            Intent intent = new Intent();
            putExtra(intent, ControllerActivity.ORDER_OFFERING_ID, getString(jsonObject, ControllerActivity.ORDER_OFFERING_ID));
            putExtra(intent, ControllerActivity.ORDER_PRIOR_ID, getString(jsonObject, ControllerActivity.ORDER_PRIOR_ID));
            return intent;
        });
        protocols.put("GetCityProtocol", (context, driver, status, data) ->
                JsonBuilders.getInstance().getAdapter().fromJson(data, CurrentCityHolder.class));
        protocols.put("NotificationProtocol", new NotificationProtocol());
        protocols.put("CreditsChangedProtocol", (context, driver, status, data) -> {
            double credits = getDouble(data.getAsJsonObject(), "credits");
            if (driver.getDriverInfo() != null)
                driver.getDriverInfo().setCredits(credits);
            return credits;
        });
        protocols.put("PingProtocol", (context, driver, status, data) -> data);
        // Sent by the TCPClient itself when the connection stops; the result is the status.
        protocols.put("onSocketStop", (context, driver, status, data) -> status);
    }

    public static boolean has(String name) {
        return protocols.containsKey(name);
    }

    public static Object answer(Context context, String name, int status, JsonElement data) {
        return protocols.get(name).answer(context, StaticVariables.getDriver(), status, data);
    }

    private static void putExtra(Intent intent, String key, String value) {
        if (!TextUtils.isEmpty(value))
            intent.putExtra(key, value);
    }
}
