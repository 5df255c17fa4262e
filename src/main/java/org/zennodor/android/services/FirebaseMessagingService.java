/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed push token is sent to the server only
 * while an OAuth token is stored, and incoming messages whose data "type" is the news value raise
 * a local notification (if a notification payload exists) and an app broadcast. Messages of any
 * other type are ignored.
 */
package org.zennodor.android.services;

import android.content.Intent;

import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.network.HttpHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.zennodor.R;
import org.zennodor.android.controller.NotificationController;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.answer.IgnoreAnswer;
import org.zennodor.http.request.UpdateFcmTokenRequest;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        PreferencesController preferencesController = new PreferencesController(this);
        // Without a stored OAuth token the new push token is not sent anywhere from here.
        if (preferencesController.getOAuthToken() != null) {
            HttpHelper.getInstance().call(this, new UpdateFcmTokenRequest(this, token), new IgnoreAnswer(this));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (isNews(remoteMessage)) {
            if (remoteMessage.getNotification() != null) {

                // The notification body is passed for both text arguments, and the NEWS fragment
                // ordinal is the screen to open.
                NotificationController.getInstance().showNotification(getApplicationContext(), EnumConstants.NOTIFICATION_CHANNEL.MAIN,
                        R.drawable.icon, getString(R.string.app_name),
                        remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getBody(), EnumConstants.FRAGMENT.NEWS.ordinal());

            }
            // This is sent for every news message, including data-only ones that showed no
            // notification.
            sendBroadcast(new Intent(TaksiService.NEWS_RECEIVED));
        }
    }

    private boolean isNews(RemoteMessage remoteMessage) {
        String type = remoteMessage.getData().get("type");
        // A missing "type" key yields false; the match against the enum name is exact and
        // case-sensitive.
        return type != null && type.equals(EnumConstants.FIREBASE_MESSAGE.NEWS.name());
    }
}
