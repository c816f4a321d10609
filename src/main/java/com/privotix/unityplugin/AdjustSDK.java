/*
 * Forwards a push token to the Adjust SDK once both a context and a token have been supplied,
 * keeping both in shared static fields. AdjustInit and SetPushToken may arrive in either order.
 * Each stores its value and calls RefreshPushToken, which sends only when both values are present.
 * So the second of the two calls triggers the send, and every later call sends again.
 */
package com.privotix.unityplugin;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.weltara.sdk.Utile;

public class AdjustSDK
{
    static final String TAG = "AdjustSDK";

    static Context CurrentContext;
    static String PushToken;

    public static void AdjustInit(Context context) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "AdjustInit, context:" + context);
        }

        CurrentContext = context;

        RefreshPushToken();
    }

    public static void SetPushToken(String pushToken) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "SetPushToken, pushToken:" + pushToken);
        }

        PushToken =pushToken;

        RefreshPushToken();
    }

    /**
     * Returns quietly while the token is null or empty or the context is unset. Exceptions from
     * Adjust.setPushToken are logged in debug builds and swallowed.
     */
    private static void RefreshPushToken() {
        try {
            if (PushToken == null) {
                return;
            }

            if (PushToken.isEmpty()) {
                return;
            }

            if (CurrentContext == null) {
                return;
            }

            Adjust.setPushToken(PushToken, CurrentContext);

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "RefreshPushToken, pushToken:" + PushToken);
            }

        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "RefreshPushToken, Exception: " + e.toString());
            }
        }
    }
}
