/*
 * Processes the reply to a driver break request. On success it records on the driver whether the
 * break is active. A BREAK_UNAVAILABLE reply with active content shows its own message with the
 * remaining delay in minutes. Both that case and NO_ACTION are rewritten to NO_ERROR before the
 * parent's handling runs, so the parent does not report them again.
 */
package org.zennodor.http.answer.socketproxy;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.zennodor.ErrorMessages;
import org.zennodor.StatusCodes;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.BreakData;
import org.zennodor.http.holder.ContentHolder;

public class BreakAnswer extends SocketProxyAnswer<ContentHolder<BreakData>> {

    public BreakAnswer(Context context, OnComplete onComplete) {
        // No success callback is passed; callers only learn the outcome through the completion
        // callback and the driver's break state.
        super(context, null, onComplete);
    }

    @Override
    public BasicAnswerHolder<ContentHolder<BreakData>> parser(String data) {
        return jsonBuilders.getAdapter()
                .fromJson(data, new TypeToken<BasicAnswerHolder<ContentHolder<BreakData>>>() {}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<ContentHolder<BreakData>> answer) {
        final int statusCode = answer.getStatus();
        // A failed answer may come without data or content; it then reads as no break.
        final boolean isOnBreak = answer.getData() != null && answer.getData().getContent() != null
                && answer.getData().getContent().isActive();

        if (answer.isSuccess()) {
            getDriver().setBreak(isOnBreak);
        } else if (statusCode == StatusCodes.BREAK_UNAVAILABLE && isOnBreak) {
            ErrorMessages.showErrorMessage(getContext(), statusCode,
                    functions.formatMinutes((int) getDelay(
                            answer.getData().getContent().getDelay())));

            // Status is set to NO_ERROR after its own message is shown, so super.onSuccess judges
            // NO_ERROR rather than BREAK_UNAVAILABLE.
            answer.setStatus(StatusCodes.NO_ERROR);
        } else if (statusCode == StatusCodes.NO_ACTION) {
            answer.setStatus(StatusCodes.NO_ERROR);
        }

        super.onSuccess(answer);
    }

    /**
     * Uses integer division by 1000 and clamps the result at zero. Example: 90500 gives 90, 999
     * gives 0 and -3000 gives 0.
     */
    private long getDelay(long delay) {
        delay = delay / 1000;

        if (delay > 0) {
            return delay;
        }

        return 0;
    }
}
