/*
 * Sets up and posts the app's notifications on top of the tools library's NotificationController.
 * The constructor creates a channel for each NOTIFICATION_CHANNEL passed in, with the enum name as
 * channel id, a string resource as visible name and a fixed importance. showNotification posts on
 * that same channel id, with a tap action that opens MainActivity. Both methods map a channel
 * through the same getImportance switch, so a channel's importance and its notifications' priority
 * stay in step.
 */
package org.zennodor.android.controller;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.zennodor.R;
import org.zennodor.android.activity.MainActivity;
import org.zennodor.constants.EnumConstants;

/**
 * Creates one notification channel per NOTIFICATION_CHANNEL, named by the enum constant, and shows
 * the app's notifications. A notification's id is its channel's id.
 */
public class NotificationController extends com.prilevel.androidtools.controller.NotificationController {

    /**
     * Throws ClassCastException if the base class's instance is not of this type.
     */
    public static NotificationController getInstance() {
        return (NotificationController) com.prilevel.androidtools.controller.NotificationController.getInstance();
    }

    public NotificationController(Context context, EnumConstants.NOTIFICATION_CHANNEL[] channels) {
        super(context);
        for (EnumConstants.NOTIFICATION_CHANNEL channel : channels) {
            // The channel id is the enum name, and showNotification builds with the same name, so
            // each notification lands on its own channel.
            createChannel(channel.name(), context.getString(getChannelName(channel)), getImportance(channel));
        }
    }

    /**
     * Tapping the notification opens the main screen on the fragment with the given FRAGMENT
     * ordinal.
     */
    public void showNotification(Context context, EnumConstants.NOTIFICATION_CHANNEL channel, @DrawableRes int icon,
                                 String title, String text, String bigText, int fragmentOrdinal) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context, such as a service, start the activity. CLEAR_TOP
        // drops the activities above an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("current_fragment", fragmentOrdinal);
        // The request code is the channel id, so each channel has its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces only that channel's extras. Two notifications on one
        // channel therefore share the latest fragment ordinal. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, channel.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.name())
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setPriority(getImportance(channel) == NotificationManagerCompat.IMPORTANCE_HIGH ?
                        NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // A new notification on a channel replaces the one still showing on that channel.
        notify(channel.getId(), builder.build());
    }

    private int getChannelName(EnumConstants.NOTIFICATION_CHANNEL channel) {
        switch (channel) {
            case SERVICE:
                return R.string.channel_service;
            case ORDER_FORCE:
                return R.string.channel_order_force;
            // Any channel not listed above gets the main channel name.
            default:
                return R.string.channel_main;
        }
    }

    /**
     * The service channel is low, so its lasting notification makes no sound.
     */
    private int getImportance(EnumConstants.NOTIFICATION_CHANNEL channel) {
        switch (channel) {
            case SERVICE:
                return NotificationManagerCompat.IMPORTANCE_LOW;
            case ORDER_FORCE:
                return NotificationManagerCompat.IMPORTANCE_HIGH;
            default:
                return NotificationManagerCompat.IMPORTANCE_DEFAULT;
        }
    }
}
