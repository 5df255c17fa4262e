/*
 * Turns the body into a JSON object and copies its "driverInfo" object and "cars" array into the
 * shared driver through ProtocolHelper. Only a context is taken, so no caller callbacks are set
 * and nothing else runs after the driver is updated.
 */
package org.zennodor.http.answer;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prilevel.androidtools.tools.JsonFunctions;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.helper.ProtocolHelper;
import org.zennodor.android.holder.DriverHolder;

/**
 * Loads {"driverInfo", "cars"} into the driver, with the stored car (or the only one) selected.
 */
public class UserinfoAnswer extends Answer<JsonObject> {

    public UserinfoAnswer(Context context) {
        super(context);
    }

    @Override
    public JsonObject parser(String data) {
        return JsonFunctions.getJsonObject(data);
    }

    @Override
    public void onSuccess(JsonObject answer) {
        DriverHolder driver = StaticVariables.getDriver();
        new ProtocolHelper(context, driver).setDriverInfo(JsonFunctions.getJsonObject(answer, "driverInfo"),
                JsonFunctions.getJsonArray(answer, "cars"), false);
    }
}
