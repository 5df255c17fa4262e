package org.zennodor.http.answer;

import android.content.Context;

import com.prilevel.androidtools.Logger;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.tools.JsonBuilders;

import io.reactivex.rxjava3.disposables.Disposable;

import org.zennodor.StatusCodes;

/**
 * Base of the HTTP answers. HttpHelper hands the response body to parser and the result to
 * onSuccess, on the main thread. The optional callbacks: OnSuccess for a successful answer,
 * OnComplete with the status for every answer, OnError for a failed one.
 */
public abstract class Answer<T> implements HttpHelper.HttpAnswer<T> {
    protected Context context;
    protected OnSuccess<T> onSuccess;
    protected OnComplete onComplete;
    protected OnError onError;
    protected JsonBuilders jsonBuilders = JsonBuilders.getInstance();

    public Answer(Context context) {
        this.context = context;
    }

    public Answer(Context context, OnSuccess<T> onSuccess) {
        this(context);
        this.onSuccess = onSuccess;
    }

    public Answer(Context context, OnSuccess<T> onSuccess, OnComplete onComplete) {
        this(context, onSuccess);
        this.onComplete = onComplete;
    }

    public Answer(Context context, OnSuccess<T> onSuccess, OnComplete onComplete, OnError onError) {
        this(context, onSuccess, onComplete);
        this.onError = onError;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public abstract T parser(String data);

    /**
     * The request failed before an answer arrived: OnError, then OnComplete with the server
     * status.
     */
    @Override
    public void onError(Throwable throwable) {
        Logger.e(throwable);
        if (onError != null)
            onError.onError();
        if (onComplete != null)
            onComplete.onComplete(StatusCodes.SERVER);
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    public interface OnSuccess<T> {
        void onSuccess(T result);
    }

    public interface OnComplete {
        void onComplete(int status);
    }

    public interface OnError {
        void onError();
    }
}
