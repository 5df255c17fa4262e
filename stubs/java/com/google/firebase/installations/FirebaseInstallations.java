// Stand-in for com.google.firebase.installations.FirebaseInstallations (Firebase Installations):
// deleting the installation drops the messaging token kept on the device, as the real one
// invalidates the tokens of the deleted installation.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null)
            instance = new FirebaseInstallations();
        return instance;
    }

    public Task<Void> delete() {
        return FirebaseMessaging.getInstance().deleteToken();
    }
}
