package org.zennodor.http.holder;

import lombok.Getter;

/**
 * The "data" object {"content": T} of an answer.
 */
@Getter
public class ContentHolder<T> {
    private T content;
}
