/*
 * Wraps NotificationManagerCompat to post and cancel notifications by id. The app builds a
 * subclass with its context and registers it through setInstance; getInstance returns null until
 * then. Subclasses call createChannel for a channel before posting to it, and notify, cancel and
 * cancelAll pass straight to the manager.
 */
package com.prilevel.androidtools.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/**
 * Holds one process-wide instance. Subclasses create their channels and build the notifications.
 */
public class NotificationController {

    /**
     * Whatever setInstance last stored; null by default.
     */
    private static NotificationController instance;

    private final Context context;
    private final NotificationManagerCompat manager;

    public static NotificationController getInstance() {
        return instance;
    }

    public static void setInstance(NotificationController instance) {
        NotificationController.instance = instance;
    }

    protected NotificationController(Context context) {
        this.context = context;
        this.manager = NotificationManagerCompat.from(context);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Channels exist from API 26; on older releases this does nothing.
     */
    protected void createChannel(String id, CharSequence name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    public void notify(int notificationId, Notification notification) {
        // Posting again with an id already shown replaces that notification.
        manager.notify(notificationId, notification);
    }

    public void cancel(int notificationId) {
        manager.cancel(notificationId);
    }

    public void cancelAll() {
        manager.cancelAll();
    }
}
