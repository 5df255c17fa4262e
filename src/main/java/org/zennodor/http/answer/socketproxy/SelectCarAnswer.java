/*
 * On a successful reply, sets the driver's car from the returned content id, then passes the
 * answer to the parent's handling whatever the status.
 */
package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.CarData;
import org.zennodor.http.holder.ContentHolder;

public class SelectCarAnswer extends SocketProxyAnswer<ContentHolder<CarData>> {

    public SelectCarAnswer(Context context,
                           OnSuccess<BasicAnswerHolder<ContentHolder<CarData>>> onSuccess,
                           OnComplete onComplete, OnError onError) {
        super(context, onSuccess, onComplete, onError);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<CarData>> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<ContentHolder<CarData>>>() {}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<ContentHolder<CarData>> answer) {
        if (answer.isSuccess()) {
            // Assumes a successful reply always carries data and content; a missing one throws
            // NullPointerException here.
            getDriver().setCar(getContext(), answer.getData().getContent().getId());
        }
        super.onSuccess(answer);
    }
}
