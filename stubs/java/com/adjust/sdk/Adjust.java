// Stand-in for the Adjust SDK's com.adjust.sdk.Adjust: records the push token it is given, so
// tests can read it.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    private static String sPushToken;

    /**
     * The token is only logged and stored here, whereas the Adjust SDK sends it on to its servers.
     */
    public static void setPushToken(String token, Context context) {
        Log.d("Adjust", "setPushToken: " + token);
        sPushToken = token;
    }

    public static String getPushToken() {
        return sPushToken;
    }

    public static void reset() {
        sPushToken = null;
    }
}
