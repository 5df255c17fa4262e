package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import org.zennodor.StatusCodes;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.http.answer.BasicAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;

/**
 * Base of the answers in the {"status", "data"} envelope. After BasicAnswer's error display the
 * callbacks run: OnSuccess for status 0, OnError for any other status or a failed request, and
 * OnComplete with the status in every case.
 */
public abstract class SocketProxyAnswer<T> extends BasicAnswer<T> {

    public SocketProxyAnswer(Context context, OnSuccess<BasicAnswerHolder<T>> onSuccess) {
        super(context, onSuccess);
    }

    public SocketProxyAnswer(Context context, OnSuccess<BasicAnswerHolder<T>> onSuccess, OnComplete onComplete) {
        super(context, onSuccess, onComplete);
    }

    public SocketProxyAnswer(Context context, OnSuccess<BasicAnswerHolder<T>> onSuccess, OnComplete onComplete,
                             OnError onError) {
        super(context, onSuccess, onComplete, onError);
    }

    public DriverHolder getDriver() {
        return StaticVariables.getDriver();
    }

    @Override
    public void onSuccess(BasicAnswerHolder<T> answer) {
        super.onSuccess(answer);
        if (answer.isSuccess()) {
            if (onSuccess != null)
                onSuccess.onSuccess(answer);
        } else if (onError != null) {
            onError.onError();
        }
        if (onComplete != null)
            onComplete.onComplete(answer.getStatus());
    }

    @Override
    public void onError(Throwable throwable) {
        super.onError(throwable);
        if (onError != null)
            onError.onError();
        if (onComplete != null)
            onComplete.onComplete(StatusCodes.SERVER);
    }
}
