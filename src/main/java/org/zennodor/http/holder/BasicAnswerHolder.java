package org.zennodor.http.holder;

import org.zennodor.StatusCodes;

import lombok.Getter;
import lombok.Setter;

/**
 * The answer envelope {"status": int, "data": T}; status 0 is success.
 */
@Getter
@Setter
public class BasicAnswerHolder<T> {
    private int status;
    private T data;

    public boolean isSuccess() {
        return status == StatusCodes.NO_ERROR;
    }
}
