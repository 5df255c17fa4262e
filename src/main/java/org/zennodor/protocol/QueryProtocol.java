/*
 * Every message passes through getJson, which puts a data object under its protocol name. The
 * String methods serialize that object for the socket, while getOrderChangeStatusJson returns the
 * object itself for its caller to send. The data is read from the holders, the stored OAuth token
 * and the build settings at the moment of the call, so each message reflects their state then.
 */
package org.zennodor.protocol;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.tools.JsonBuilders;

import org.zennodor.BuildConfigHelper;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.holder.AddressHolder;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.ReasonHolder;
import org.zennodor.android.holder.order.OrderHolder;

/**
 * Builds the messages sent to the dispatch server: {"protocol": name, "data": {...}}. The get*Query
 * methods give one socket line without its terminator; getOrderChangeStatusJson is sent through
 * the HTTP socket proxy.
 */
public class QueryProtocol {

    public static JsonObject getOrderChangeStatusJson(OrderHolder order, long status, long newStatus, double price,
                                                      ReasonHolder encourageReason, ReasonHolder codeFailureReason,
                                                      AddressHolder address, ConstantsProtocol.PAYMENT_TYPE paymentType) {
        JsonObject data = new JsonObject();
        data.addProperty("orderId", order.getId());
        data.addProperty("status", status);
        data.addProperty("newStatus", newStatus);
        data.addProperty("price", price);
        // A null reason leaves its key out entirely rather than sending a null id.
        if (encourageReason != null)
            data.addProperty("encourageReasonId", encourageReason.getId());
        if (codeFailureReason != null)
            data.addProperty("codeFailureReasonId", codeFailureReason.getId());
        data.add("address", JsonBuilders.getInstance().getAdapter().toJsonTree(address));
        // The payment type goes out by its enum name, such as "COUPON", so it must not be null.
        data.addProperty("paymentType", paymentType.name());
        return getJson("OrderChangeStatusProtocol", data);
    }

    public static String getOrdersStatusQuery(DriverHolder driver) {
        JsonArray orders = new JsonArray();
        // One entry per held order, in getSorted order, carrying the status bit mask: an
        // in-progress order with the client on board sends 6 (2 | 4). With no orders the empty
        // array is still sent.
        for (OrderHolder order : driver.getOrders().getSorted()) {
            JsonObject item = new JsonObject();
            item.addProperty("orderId", order.getId());
            item.addProperty("status", order.getStatus().get());
            orders.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("orders", orders);
        return getJson("OrdersStatusProtocol", data).toString();
    }

    public static String getGPSDataQuery(LocationHolder location) {
        JsonObject data = new JsonObject();
        data.addProperty("id", location.getId());
        data.addProperty("lat", location.getLatitude());
        data.addProperty("lng", location.getLongitude());
        data.addProperty("accuracy", location.getAccuracy());
        data.addProperty("speed", location.getSpeed());
        data.addProperty("time", location.getTime());
        data.addProperty("gpsFix", location.isGPSFix());
        data.addProperty("satellites", location.getGpsSatellites());
        OrderHolder order = location.getOrder();
        // The order fields are added only while the location carries an order, so a fix outside an
        // order sends position data alone.
        if (order != null) {
            data.addProperty("orderId", order.getId());
            data.addProperty("price", order.getPrice());
            data.addProperty("drivingDistance", order.getDrivingDistance());
            data.addProperty("drivingStillTime", order.getDrivingStillTime());
        }
        return getJson("GPSDataProtocol", data).toString();
    }

    public static String getInitializeQuery(Context context, DriverHolder driver) {
        String token = new PreferencesController(context).getOAuthToken();
        JsonObject data = new JsonObject();
        // Absent values are replaced rather than dropped: no stored token sends "", and no car
        // sends carId -1.
        data.addProperty("token", token != null ? token : "");
        data.addProperty("deviceId", driver.getDeviceId());
        data.addProperty("carId", driver.getCarId() != null ? driver.getCarId() : -1);
        data.addProperty("version", BuildConfigHelper.getInstance().getVersionCode());
        data.addProperty("language", driver.getLanguage());
        data.addProperty("lastChangedDataTime", StaticVariables.getLastChangedDataTime());
        return getJson("InitializeProtocol", data).toString();
    }

    public static String getPingQuery() {
        // The data is an empty object, so the line reads {"protocol":"PingProtocol","data":{}};
        // AnswerProtocol's PingProtocol handler hands a reply's data back unchanged.
        return getJson("PingProtocol", new JsonObject()).toString();
    }

    private static JsonObject getJson(String protocol, JsonObject data) {
        // JsonObject keeps insertion order, so "protocol" always precedes "data" in the serialized
        // line.
        JsonObject json = new JsonObject();
        json.addProperty("protocol", protocol);
        json.add("data", data);
        return json;
    }
}
