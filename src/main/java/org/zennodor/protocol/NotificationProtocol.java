/*
 * The handler AnswerProtocol registers under "NotificationProtocol": it maps the message data onto
 * a Notification through the shared JSON adapter, and that object is what the listeners receive.
 */
package org.zennodor.protocol;

import android.content.Context;

import com.google.gson.JsonElement;
import com.prilevel.androidtools.tools.JsonBuilders;

import org.zennodor.android.holder.DriverHolder;

/**
 * A dispatcher message pushed over the socket: data {"sender", "notification"}.
 */
public class NotificationProtocol implements AnswerProtocol.Protocol {

    @Override
    public Object answer(Context context, DriverHolder driver, int status, JsonElement data) {
        return JsonBuilders.getInstance().getAdapter().fromJson(data, Notification.class);
    }

    public static class Notification {
        /**
         * The adapter fills these fields from the keys of the same name; a key absent from the
         * data leaves its field null.
         */
        private String sender;
        private String notification;

        public String getSender() {
            return sender;
        }

        public String getNotification() {
            return notification;
        }
    }
}
