package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.prilevel.androidtools.tools.JsonFunctions;

import org.zennodor.android.helper.InitializeHelper;
import org.zennodor.http.holder.BasicAnswerHolder;

/**
 * Applies the static data (reference tables, configs, driver data) through InitializeHelper.
 */
public class StaticDataGetAnswer extends SocketProxyAnswer<JsonObject> {

    public StaticDataGetAnswer(Context context) {
        super(context, null);
    }

    @Override
    public BasicAnswerHolder<JsonObject> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<JsonObject>>() {}.getType());
    }

    /**
     * A failed status is not shown here: the caller (RootActivity) picks the message for it.
     */
    @Override
    public void onSuccess(BasicAnswerHolder<JsonObject> answer) {
        if (answer.isSuccess())
            new InitializeHelper(context, JsonFunctions.getJsonObject(answer.getData(), "content"), getDriver())
                    .initialize(answer.getStatus());
    }
}
