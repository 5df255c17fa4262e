/*
 * Built without success or completion callbacks. On a successful reply it stores the returned
 * active car-type ids on the driver's current car, then passes the answer to the parent's
 * handling.
 */
package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.CarData;
import org.zennodor.http.holder.ContentHolder;

public class SelectCarTypesAnswer extends SocketProxyAnswer<ContentHolder<CarData>> {
    public SelectCarTypesAnswer(Context context, OnError onError) {
        super(context, null, null, onError);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<CarData>> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<ContentHolder<CarData>>>() {}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<ContentHolder<CarData>> answer) {
        if (answer.isSuccess()) {
            // Requires the driver to already have a car and the reply to carry content, otherwise
            // this throws NullPointerException.
            getDriver().getCar().setCarTypesActiveIds(answer.getData().getContent().getTypeIds());
        }
        super.onSuccess(answer);
    }
}
