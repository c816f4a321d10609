// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: keeps the application id and the
// initialised state; initialising needs a context and an application id.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static String sApplicationId;
    private static Context sContext;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    public static void sdkInitialize(Context context) {
        if (context == null || sApplicationId == null || sApplicationId.isEmpty()) {
            throw new IllegalStateException("A context and an application id are needed");
        }
        sContext = context.getApplicationContext();
    }

    public static void reset() {
        sApplicationId = null;
        sContext = null;
    }
}
