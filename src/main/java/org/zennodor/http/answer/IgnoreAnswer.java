/*
 * Answer that discards the response: parser ignores the text and returns a fresh Object, and
 * onSuccess does nothing.
 */
package org.zennodor.http.answer;

import android.content.Context;

public class IgnoreAnswer extends Answer<Object> {
    public IgnoreAnswer(Context context) {
        super(context);
    }

    @Override
    public Object parser(String data) {
        return new Object();
    }

    @Override
    public void onSuccess(Object answer) {
    }
}
