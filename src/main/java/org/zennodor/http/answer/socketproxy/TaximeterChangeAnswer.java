/*
 * Applies a changed taximeter from the server. On a successful reply it finds the driver's
 * taximeter whose id matches the content's "id". It then passes the content's "prices" object to
 * ProtocolHelper.setPrices for that taximeter. An unknown id leaves every taximeter unchanged, and
 * the parent's handling runs in all cases.
 */
package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.zennodor.android.helper.ProtocolHelper;
import org.zennodor.android.holder.TaximeterHolder;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;

public class TaximeterChangeAnswer extends SocketProxyAnswer<ContentHolder<JsonObject>> {
    public TaximeterChangeAnswer(Context context,
                                 OnSuccess<BasicAnswerHolder<ContentHolder<JsonObject>>> onSuccess) {
        super(context, onSuccess);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<JsonObject>> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<ContentHolder<JsonObject>>>() {}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<ContentHolder<JsonObject>> answer) {
        if (answer.isSuccess()) {
            // The id is read with JsonFunctions.getInt, so what a missing "id" yields depends on
            // that helper; an unmatched id makes the lookup return null.
            TaximeterHolder taximeter = getTaximeter(JsonFunctions.getInt(answer.getData().getContent(), "id"));
            if (taximeter != null) {
                new ProtocolHelper(getContext(), getDriver()).setPrices(taximeter, JsonFunctions.getJsonObject(answer.getData().getContent(), "prices"));
            }
        }

        super.onSuccess(answer);
    }

    /**
     * Linear scan over the driver's taximeters; it returns the first with a matching id, or null
     * when none matches.
     */
    private TaximeterHolder getTaximeter(int id) {
        return getDriver().getTaximeters()
                .stream()
                .filter(taximeter -> taximeter.getId() == id)
                .findFirst()
                .orElse(null);
    }
}
