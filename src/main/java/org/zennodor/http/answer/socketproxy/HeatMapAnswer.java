/*
 * Turns a heat-map reply into weighted map points. parser reads data.content by hand, making one
 * WeightedLatLng per element. It separately parses the whole reply as a raw BasicAnswerHolder to
 * keep the status fields, then replaces that holder's data with the built list.
 */
package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.android.heatmaps.WeightedLatLng;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ListData;

public class HeatMapAnswer extends SocketProxyAnswer<ListData<WeightedLatLng>> {

    public HeatMapAnswer(Context context,
                         OnSuccess<BasicAnswerHolder<ListData<WeightedLatLng>>> onSuccess,
                         OnComplete onComplete) {
        super(context, onSuccess, onComplete);
        // Turns off the show-error flag, so ordinary failures of this request stay silent.
        setShowError(false);
    }

    @Override
    public BasicAnswerHolder<ListData<WeightedLatLng>> parser(String data) {
        JsonObject dataJson = JsonFunctions.getJsonObject(JsonFunctions.getJsonObject(data), "data");

        ListData<WeightedLatLng> parsed = new ListData<>();
        parsed.setList(getTaxiOnMap(JsonFunctions.getJsonArray(dataJson,"content")));

        BasicAnswerHolder<ListData<WeightedLatLng>> holder = jsonBuilders.getAdapter()
                .fromJson(data, BasicAnswerHolder.class);
        holder.setData(parsed);

        return holder;
    }

    /**
     * Засовывает то, что пришло с сервера преобразовав это в подходящий формат
     */
    private List<WeightedLatLng> getTaxiOnMap(JsonArray contentList) {
        List<WeightedLatLng> taxiMap = new ArrayList<>();

        // A missing content array yields an empty list rather than a null one.
        if (contentList != null) {
            for (JsonElement o : contentList) {
                // Every element must be a JSON object, otherwise getAsJsonObject throws. The lat,
                // lng and weight values are read through JsonFunctions.getDouble.
                JsonObject taxi = o.getAsJsonObject();
                LatLng latLng = new LatLng(JsonFunctions.getDouble(taxi, "lat"),
                        JsonFunctions.getDouble(taxi, "lng"));
                taxiMap.add(new WeightedLatLng(latLng, JsonFunctions.getDouble(taxi, "weight")));
            }
        }

        return taxiMap;
    }
}
