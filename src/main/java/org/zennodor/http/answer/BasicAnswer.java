/*
 * Base for answers whose payload arrives wrapped in a BasicAnswerHolder; it turns failed statuses
 * and failed calls into on-screen error messages. onSuccess shows a message only when the status
 * is not a success. onError maps the exception type to a status code for that message. The
 * isShowError flag can silence ordinary failures, but critical statuses, session expiry and
 * version errors are still shown.
 */
package org.zennodor.http.answer;

import android.content.Context;

import com.prilevel.androidtools.exceptions.UnsupportedVersionException;
import com.prilevel.androidtools.oauth2.OAuthException;

import io.reactivex.rxjava3.disposables.Disposable;

import org.zennodor.ErrorMessages;
import org.zennodor.Functions;
import org.zennodor.StatusCodes;
import org.zennodor.http.holder.BasicAnswerHolder;

public abstract class BasicAnswer<T> extends Answer<BasicAnswerHolder<T>> {

    protected final Functions functions = Functions.getInstance();
    /**
     * Defaults to true. When false, only failed statuses that the shared Functions singleton marks
     * as critical produce a message from onSuccess.
     */
    private boolean isShowError = true;

    public BasicAnswer(Context context) {
        super(context);
    }

    public BasicAnswer(Context context, OnSuccess<BasicAnswerHolder<T>> onSuccess) {
        super(context, onSuccess);
    }

    public BasicAnswer(Context context, OnSuccess<BasicAnswerHolder<T>> onSuccess,
                       OnComplete onComplete) {
        super(context, onSuccess, onComplete);
    }

    public BasicAnswer(Context context, OnSuccess<BasicAnswerHolder<T>> onSuccess,
                       OnComplete onComplete, OnError onError) {
        super(context, onSuccess, onComplete, onError);
    }

    public Functions getFunctions() {
        return functions;
    }

    public boolean isShowError() {
        return isShowError;
    }

    public void setShowError(boolean showError) {
        isShowError = showError;
    }

    @Override
    public void onSuccess(BasicAnswerHolder<T> answer) {
        // Example: with isShowError false, a failed non-critical status shows nothing, while a
        // failed critical status is still shown. A successful status never shows anything here.
        if (!answer.isSuccess() && (isShowError || functions.isCriticalStatus(answer.getStatus()))) {
            ErrorMessages.showErrorMessage(context, answer.getStatus());
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // OAuthException and UnsupportedVersionException are checked before the flag, so
        // session-expired and version-too-old messages appear even when isShowError is false.
        if (throwable instanceof OAuthException) {
            ErrorMessages.showErrorMessage(context, StatusCodes.SESSION_EXPIRED);
        } else if (throwable instanceof UnsupportedVersionException){
            ErrorMessages.showErrorMessage(getContext(), StatusCodes.VERSION_TOO_OLD);
        } else if (isShowError) {
            ErrorMessages.showErrorMessage(context, StatusCodes.SERVER);
        }
    }

    /**
     * Intentionally empty: the Disposable is not stored, so this class offers no way to cancel the
     * request.
     */
    @Override
    public void onSubscribe(Disposable d) {

    }
}
