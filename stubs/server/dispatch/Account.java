// Stand-in for a driver account in the dispatch server's state, made from one "accounts" entry of seed.json.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one driver's seeded profile and what the server learns later; the seeded Gson trees are
 * kept, not copied, so edits to cars, taximeters or driverInfo stay in them.
 */
class Account {
    final String username;
    String password;
    final String phone;
    final boolean blocked;
    final JsonObject driverInfo;
    final JsonArray cars;
    final JsonArray taximeters;
    final JsonObject penalty;
    final JsonObject stats;
    Integer carId;
    boolean onBreak;
    long breakEnded;
    String deviceId;
    String fcmToken;
    JsonObject deviceInfo;
    String cityId;
    final List<JsonObject> gpsPoints = new ArrayList<>();
    final List<JsonObject> paymentCodes = new ArrayList<>();

    Account(JsonObject seed) {
        username = seed.get("username").getAsString();
        password = seed.get("password").getAsString();
        phone = seed.get("phone").getAsString();
        blocked = seed.has("blocked") && seed.get("blocked").getAsBoolean();
        driverInfo = seed.getAsJsonObject("driverInfo");
        cars = seed.getAsJsonArray("cars");
        taximeters = seed.getAsJsonArray("taximeters");
        penalty = seed.getAsJsonObject("penalty");
        stats = seed.getAsJsonObject("stats");
    }

    JsonObject car(int id) {
        for (JsonElement car : cars) {
            if (car.getAsJsonObject().get("id").getAsInt() == id) {
                return car.getAsJsonObject();
            }
        }
        return null;
    }

    /** The car's main types, then its other types. */
    static JsonArray carTypes(JsonObject car) {
        JsonArray types = car.getAsJsonArray("carTypesMain").deepCopy();
        types.addAll(car.getAsJsonArray("carTypes"));
        return types;
    }

    double credits() {
        return driverInfo.get("credits").getAsDouble();
    }
}
