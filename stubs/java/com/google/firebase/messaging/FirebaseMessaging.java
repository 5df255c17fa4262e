// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging): the token
// is a random UUID made on the device and kept in SharedPreferences until it is deleted. A newly
// made token is handed to the app's messaging service (the one answering MESSAGING_EVENT), as FCM
// does with NEW_TOKEN.
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.UUID;

/**
 * getToken returns the stored token, or stores a fresh UUID and, outside the lock, starts the
 * first service found for MESSAGING_EVENT with it, or no one if none is found; unlike the SDK's,
 * every task is complete when returned.
 */
public class FirebaseMessaging {
    static final String PREFERENCES = "com.google.firebase.messaging";
    static final String KEY_TOKEN = "token";
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public Task<String> getToken() {
        String token;
        synchronized (this) {
            SharedPreferences preferences = getPreferences();
            token = preferences.getString(KEY_TOKEN, null);
            if (token != null)
                return Tasks.forResult(token);

            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }

        sendNewToken(token);
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        getPreferences().edit().remove(KEY_TOKEN).apply();
        return Tasks.forResult(null);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void sendNewToken(String token) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty())
            return;

        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name))
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        context.startService(intent);
    }
}
