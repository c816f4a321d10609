// Stand-in for the Firebase SDK's com.google.firebase.messaging.FirebaseMessaging: the registration
// token is made once per install; the default FirebaseApp must be initialised first.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {
    private final FirebaseApp mApp;

    private FirebaseMessaging(FirebaseApp app) {
        mApp = app;
    }

    /**
     * A new object per call; Firebase returns one shared instance.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        return Task.forResult(FirebaseApp.installValue(mApp.getApplicationContext(), "fcm_token"));
    }
}
