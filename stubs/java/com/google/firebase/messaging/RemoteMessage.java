// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): reads a
// message from the extras of the MESSAGING_EVENT intent. String extras are the data, except the
// "google." / "gcm." keys and "from", "collapse_key", "message_type"; "gcm.notification.body" is the
// notification body, and without it there is no notification.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String KEY_NOTIFICATION_BODY = "gcm.notification.body";
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type"))
                    data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        return bundle.containsKey(KEY_NOTIFICATION_BODY) ? new Notification(bundle.getString(KEY_NOTIFICATION_BODY)) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
