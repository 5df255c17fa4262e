package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import lombok.Getter;

import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;

/**
 * The rows of a statistics report: one per interval for INCOME, one per entry for ACTIVITY.
 */
public class StatReportAnswer extends SocketProxyAnswer<ContentHolder<List<StatReportAnswer.Row>>> {

    public StatReportAnswer(Context context, OnSuccess<BasicAnswerHolder<ContentHolder<List<Row>>>> onSuccess, OnComplete onComplete) {
        super(context, onSuccess, onComplete);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<List<Row>>> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<ContentHolder<List<Row>>>>() {}.getType());
    }

    /**
     * The time is the start of the interval or the time of the entry (epoch ms); the value is in euros.
     */
    @Getter
    public static class Row {
        private long time;
        private String title;
        private double value;
    }
}
